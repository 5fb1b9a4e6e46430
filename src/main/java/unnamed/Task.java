package unnamed;

/**
 * One NPC dialog on the task stack, or one step (text, goal, place) inside it.
 */
public class Task {

    public int id;
    public byte type;
    public int targetId;
    public byte npcType;
    public String title;
    public String text;
    public int x;
    public int y;
    public String[] options;
    public String[] optionDetails;
    public int[] optionIds;
    public short[] optionIcons;
    public Task[][] optionTasks;
    public String[] choices;
    public byte[] choiceIds;
}
