/*
 * Builds combat and unit messages field by field, feeds them and checks how the hero, units,
 * monsters, buildings and the shared Battle change. The helpers sh, in, s and b write shorts,
 * ints, UTF strings and bytes in call order, so each field list mirrors the layout the handler
 * reads; hero, unitRec, items and cast build the longer records. me, unit and bub register a Hero,
 * Unit or Bubble with the controller so later messages find them by id. The target kind byte in
 * the messages selects the table: 1 for buildings, 2 for units and the hero, 3 for monsters.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class CombatTest extends Host {

    /**
     * Every test starts with the shared body, weapon and effect options off; a test that exercises
     * the Battle path sets the option it needs back on.
     */
    @Before
    public void looks() {
        Config.sharedBodies = Config.sharedWeapons = Config.sharedEffects = false;
    }

    static void sh(DataOutputStream o, int... v) throws IOException { for (int x : v) o.writeShort(x); }
    static void in(DataOutputStream o, int... v) throws IOException { for (int x : v) o.writeInt(x); }
    static void s(DataOutputStream o, String... v) throws IOException { for (String x : v) o.writeUTF(x); }
    static void b(DataOutputStream o, int... v) throws IOException { for (int x : v) o.writeByte(x); }

    static World w() { return World.getInstance(); }
    static String t(int i) { return Game.texts.get(i); }
    static String last() { Vector l = ChatBox.getInstance().lines; return l.isEmpty() ? null : (String)l.lastElement(); }
    static short[] p(int a, int b) { return new short[]{(short)a, (short)b}; }

    /**
     * The hero takes id 1, so messages addressed to kind 2 and id 1 resolve to it.
     */
    static Hero me() { Hero h = new Hero(); h.id = 1; h.name = "me"; Controller.getInstance().add(h); return h; }
    static Unit unit(int id) { Unit u = new Unit(); u.id = id; u.name = "u" + id; Controller.getInstance().add(u); return u; }
    static Bubble bub(int id) { Bubble x = new Bubble(); x.id = id; x.name = "b" + id; Controller.getInstance().add(x); return x; }

    // per item: part, id, 2 shorts, model, short, attributes {id, value}, skipped ints
    static void items(DataOutputStream o, int n) throws IOException {
        // With n = 2 the second item carries model 51, the value the hero and unit record tests
        // read back from equipment slot 9.
        b(o, n);
        for (int i = 0; i < n; i++) { b(o, i); in(o, 100 + i); sh(o, 0, 0, 50 + i, 0); b(o, 1); in(o, 7, 0); b(o, 1); in(o, 0); }
    }

    /**
     * The full flag adds the guild strings, seven part shorts, an item table with a label, and a
     * trailing power int; without it the parts stay at -1, equipment and label stay null and power
     * stays 0.
     */
    static void hero(DataOutputStream o, boolean full) throws IOException {
        in(o, 1); s(o, "me"); sh(o, 205); in(o, 9); b(o, 2, 1); s(o, "t", "c"); b(o, full ? 1 : 0);
        if (full) { s(o, "g"); b(o, 1); s(o, "m"); }
        b(o, 3); in(o, 80, 100); b(o, 0); in(o, 30, 40, 5, 6, 700, 8); sh(o, 9); b(o, 1);
        sh(o, 11, 12); b(o, 0); sh(o, 13, 14, 15, 16); b(o, 0, full ? 1 : 0);
        if (full) sh(o, 21, 22, 23, 24, 25, 26, 1007);
        b(o, full ? 0 : 1);
        if (full) { items(o, 2); b(o, 1); s(o, "lbl"); } else b(o, 0);
        s(o, "f"); sh(o, 4);
        if (full) in(o, 99);
    }

    /**
     * The shown byte decides visibility; the record supplies y 5, hp 60, part 5 as (41, 42) and
     * part 10 as (45, 46).
     */
    static void unitRec(DataOutputStream o, int id, String name, int shown) throws IOException {
        in(o, id); s(o, name); sh(o, 5); b(o, 1, 2); s(o, "f", "t", "c"); b(o, 0, 3); in(o, 60, 90); b(o, 0);
        in(o, 10, 20); b(o, 4, 5, 2); sh(o, 0, 31, 32); b(o, 0); sh(o, 33, 34, 35, 36); b(o, 0, 1);
        sh(o, 40, 41, 42, 43, 44, 1005, 45, 46); b(o, shown); items(o, 2); b(o, 0);
    }

    @Test
    public void heroStatsClampHpToMaxHp() throws Exception {
        // This first 1025 carries only an id and arrives before any hero is registered.
        feed(msg(1025, o -> in(o, 1)));
        me();
        Battle.getInstance().layout = new Layout();
        // The hp value 120 against a maximum of 100 reads back as 100, while the mp value 300 is
        // kept as sent; the six shorts land in Layout.bounds.
        feed(msg(1025, o -> {
            in(o, 7, 1, 2, 3, 120, 100, 300, 200); sh(o, 1, 2, 3, 4, 5, 6);
            in(o, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 11); s(o, "a", "b", "c", "d"); in(o, 1, 2, 3, 4, 5, 6);
            s(o, "p"); sh(o, 8); s(o, "bgm"); b(o, 2); s(o, "f", "g", "m", "n"); sh(o, 42); in(o, 5);
        }));
        Hero h = Hero.hero;
        assertEquals(7, h.level);
        assertEquals(100, h.hp);
        assertEquals(300, h.mp);
        assertEquals(11, h.maxLevel);
        assertEquals("n", h.note);
        assertEquals(42, h.classId);
        assertEquals(5, h.extra);
        assertArrayEquals(new int[]{1, 2, 3, 4, 5, 6}, Layout.bounds);
    }

    @Test
    public void heroRecordMakesTheHero() throws Exception {
        // The hero's x is taken from the map's startX, not from the record.
        GameMap.getInstance().startX = 3;
        feed(msg(6657, o -> hero(o, true)));
        Hero h = Hero.hero;
        // The new hero is stored in the world's unit table under its id 1.
        assertSame(h, w().units.get(1));
        assertEquals("me", h.name);
        assertEquals(3, h.x);
        assertEquals("g", h.guildName);
        assertEquals(80, h.hp);
        assertEquals(700, h.money);
        assertEquals(2, h.stance);
        assertArrayEquals(p(21, 22), part(h, 5));
        assertArrayEquals(p(25, 26), part(h, 9));
        assertEquals(7, h.effectIcon);
        assertEquals(51, ((Item)h.equipment.get(9)).model);
        assertEquals("lbl", h.label);
        assertEquals(4, h.rankLevel);
        assertEquals(99, h.power);
    }

    @Test
    public void shortHeroRecordLeavesOptionalPartsOut() throws Exception {
        // With shared weapons on, the hero is registered in the Battle weapons table as well.
        Config.sharedWeapons = true;
        feed(msg(6657, o -> hero(o, false)));
        Hero h = Hero.hero;
        assertTrue(Battle.getInstance().weapons.containsKey(h));
        assertArrayEquals(p(-1, -1), part(h, 5));
        assertNull(h.equipment);
        assertNull(h.label);
        assertEquals(0, h.power);
    }

    @Test
    public void statusOfTheHeroGoesToChat() throws Exception {
        Hero h = me();
        Unit u = unit(2);
        // The preset fromY of 9 must survive: status 1033 sets fromX 5 and toY 6 for a unit but
        // leaves fromY and writes no chat line.
        u.fromY = 9;
        feed(msg(1033, o -> { in(o, 2); b(o, 1); in(o, 5, 6); }));
        assertEquals(1, u.status);
        assertEquals(5, u.fromX);
        assertEquals(6, u.toY);
        assertEquals(9, u.fromY);
        assertEquals(3, u.animation.kind);
        assertNull(last());
        // With syncY set, the hero's fromY also takes the second int 6, and the status text goes
        // to chat.
        h.syncY = true;
        feed(msg(1033, o -> { in(o, 1); b(o, 2); in(o, 5, 6); }));
        assertEquals(6, h.fromY);
        assertEquals(Config.statusPrefix + t(52), last());
    }

    /**
     * Id, four ints 10 to 13, then two bytes 4 and 5.
     */
    static byte[] move(int id) throws IOException {
        return msg(1040, o -> { in(o, id, 10, 11, 12, 13); b(o, 4, 5); });
    }

    @Test
    public void moveAppliesOnlyInState5() throws Exception {
        // Moves for the hero, a unit and unknown id 9: only the hero takes fromX 10, fromY 13, y 5
        // and view 4, 5 and clears the pending name, while the unit keeps x 0 and only drops its
        // targetId to -1.
        MapTest.enter(3);
        Hero h = Hero.hero;
        Unit u = unit(2);
        u.targetId = 3;
        Controller.getInstance().pendingName = "x";
        feed(move(1), move(2), move(9));
        assertEquals(10, h.fromX);
        assertEquals(13, h.fromY);
        assertEquals(5, h.y);
        assertEquals(4, GameMap.getInstance().viewX);
        assertEquals(5, GameMap.getInstance().viewY);
        assertNull(Controller.getInstance().pendingName);
        assertTrue(h.dirty);
        assertEquals(0, u.x);
        assertFalse(u.dirty);
        assertEquals(-1, u.targetId);
    }

    @Test
    public void valuesSetStateAndMonstersSkipZeroes() throws Exception {
        Unit u = unit(2);
        Bubble m = bub(3);
        // The same six-byte tail leaves 0 in the unit's values[1] but gives the monster 4, with
        // state 7 and mode 8 from the last two bytes in both; the monster's leading byte 6 becomes
        // its count.
        feed(msg(1032, o -> { in(o, 2); b(o, 0, 2, 4, 0, 7, 8); }), msg(11545, o -> { in(o, 3); b(o, 6, 2, 4, 0, 7, 8); }));
        assertEquals(0, u.values[1]);
        assertTrue(u.hasFlag((byte)1));
        assertEquals(7, u.state);
        assertEquals(8, u.mode);
        assertEquals(4, m.values[1]);
        assertEquals(6, m.count);
        assertEquals(7, m.state);
        assertEquals(8, m.mode);
        // A short message with only a count byte of 1 still updates the count.
        feed(msg(11545, o -> { in(o, 3); b(o, 1, 0); }));
        assertEquals(1, m.count);
    }

    static short[] part(Unit u, int slot) {
        return (short[])u.parts.get(slot);
    }

    static byte[] act(int kind, int id, int action) throws IOException {
        return msg(7185, o -> { b(o, kind); in(o, id); b(o, action); });
    }

    @Test
    public void unitActionsShowRemoveKillAndFell() throws Exception {
        Hero h = me();
        h.maxHp = 50;
        h.hp = 20;
        h.stance = 6;
        h.visible = false;
        Unit u = unit(2);
        u.bubbleId = 4;
        Controller.getInstance().selectedUnit = u;
        // Action 1 shows the hidden hero; action 3 on unit 2 marks it dead, clears its bubbleId
        // and the controller's selection; after actions 3 and 4 on the hero its values[5] equals
        // its stance 6, its bars are reset with maxHp 50 in slot 1, and text 33 goes to chat.
        feed(act(2, 1, 1), act(2, 2, 3), act(2, 1, 3), act(2, 1, 4));
        assertTrue(h.visible);
        assertTrue(u.dead);
        assertEquals(-1, u.bubbleId);
        assertNull(Controller.getInstance().selectedUnit);
        assertEquals(6, h.values[5]);
        assertArrayEquals(new int[]{0, 50, 0, 0}, h.bars);
        assertEquals(t(33), last());
        // A repeated action 4 leaves the preset 9 in bars[0], and action 2 then removes unit 2
        // from the world.
        h.bars[0] = 9;
        feed(act(2, 1, 4), act(2, 2, 2));
        assertEquals(9, h.bars[0]);
        assertNull(w().units.get(2));
    }

    @Test
    public void statusActionsAddAndRemoveEffects() throws Exception {
        Hero h = me();
        Bubble m = bub(3);
        // Actions 6 and 9 leave effects {2, 5}, block moving and set immune; action 11 drops 2 and
        // restores moving, and monster actions 7, 8 and 12 leave it with {4}.
        feed(act(2, 1, 6), act(2, 1, 9));
        assertArrayEquals(new byte[]{2, 5}, h.statusEffects);
        assertFalse(h.canMove);
        assertTrue(h.immune);
        feed(act(2, 1, 11), act(3, 3, 7), act(3, 3, 8), act(3, 3, 12), act(3, 3, 2));
        assertArrayEquals(new byte[]{5}, h.statusEffects);
        assertTrue(h.canMove);
        assertArrayEquals(new byte[]{4}, m.statusEffects);
        assertEquals(4, m.values[3]);
    }

    /**
     * Target kind 2, then id, new hp and signed amount, then show and critical bytes.
     */
    static byte[] hp(int id, int hp, int amount, int show, int crit) throws IOException {
        return msg(7186, o -> { b(o, 2); in(o, id, hp, amount); b(o, show, crit); });
    }

    @Test
    public void hpHealsAndDamagesWithMessages() throws Exception {
        Hero h = me();
        h.maxHp = 100;
        Unit u = unit(2);
        u.maxHp = 100;
        // Hp 150 is clamped to maxHp 100; a positive amount is a heal, giving popup kind 0 and
        // text 36, the amount 20, then text 37.
        feed(hp(1, 150, 20, 1, 0));
        assertEquals(100, h.hp);
        assertEquals(0, h.popupKind);
        assertEquals(t(36) + 20 + t(37), last());
        // A negative amount with the critical byte set gives popup kind 2 and a popup of 30, the
        // amount's absolute value, named in the chat line.
        feed(hp(2, 40, -30, 1, 1));
        assertEquals(40, u.hp);
        assertEquals(2, u.popupKind);
        assertEquals(30, u.popup);
        assertEquals(t(40) + "u2" + t(41) + 30 + t(39), last());
        // With the show byte 0 the unit's hp still drops to 10, but its popup stays 30 and no line
        // is written for it.
        feed(hp(1, 50, -5, 1, 0), hp(2, 10, -8, 0, 0));
        assertEquals(1, h.popupKind);
        assertEquals(t(38) + 5 + t(42), last());
        assertEquals(10, u.hp);
        assertEquals(30, u.popup);
    }

    /**
     * Target kind then id; the hero's miss uses text 34, any other target text 35 followed by its
     * name.
     */
    static byte[] miss(int kind, int id) throws IOException {
        return msg(7187, o -> { b(o, kind); in(o, id); });
    }

    @Test
    public void missIsShownAndNamed() throws Exception {
        Hero h = me();
        unit(2);
        Bubble m = bub(3);
        feed(miss(2, 1));
        assertEquals(t(34), last());
        assertEquals(3, h.popupKind);
        feed(miss(2, 2));
        assertEquals(t(35) + "u2", last());
        feed(miss(3, 3));
        assertEquals(t(35) + "b3", last());
        assertEquals(3, m.popupKind);
    }

    static byte[] mp(int kind, int id, int mp) throws IOException {
        return msg(7189, o -> { b(o, kind); in(o, id, mp); b(o, 1); });
    }

    /**
     * Monster mp falling from 10 to 8 shows no popup. Sent 30 is clamped to its max 20, yet the
     * popup is 22, the rise from 8 to the sent 30; the unit's rise from 8 to 15 gives popup kind 4
     * and 7.
     */
    @Test
    public void mpGainOnlyWhenMpRises() throws Exception {
        Unit u = unit(2);
        u.mp = 10;
        u.maxMp = 20;
        Bubble m = bub(3);
        m.mp = 10;
        m.maxMp = 20;
        feed(mp(3, 3, 8), mp(2, 2, 8));
        assertEquals(8, m.mp);
        assertEquals(-1, m.popupKind);
        feed(mp(3, 3, 30), mp(2, 2, 15));
        assertEquals(20, m.mp);
        assertEquals(22, m.popup);
        assertEquals(15, u.mp);
        assertEquals(4, u.popupKind);
        assertEquals(7, u.popup);
    }

    static byte[] atk(int kind, int id, int targetKind, int target) throws IOException {
        // Attacker kind and id, target kind and id, then the shorts 7 and 8.
        return msg(7190, o -> { b(o, kind); in(o, id); b(o, targetKind); in(o, target); sh(o, 7, 8); });
    }

    @Test
    public void attackHitsAndTargetsTheAttacker() throws Exception {
        Hero h = me();
        Unit u = unit(2);
        u.x = 3;
        u.stance = 6;
        Bubble m = bub(3);
        // Unit 2 attacking the hero becomes the hero's target, and the hero's animation slot takes
        // x 7 from the first short.
        feed(atk(2, 2, 2, 1));
        assertSame(u, h.target);
        assertEquals(7, h.animation.slot.x);
        assertEquals(3, u.values[2]);
        // With a locked target and shared effects, only the hero's attack on monster 3 produces a
        // Battle effect; the monster's attack leaves the hero's target as u, and the attack on
        // unknown id 9 adds nothing.
        w().lockedTarget = 3;
        Config.sharedEffects = true;
        feed(atk(3, 3, 2, 1), atk(2, 1, 3, 3), atk(2, 2, 3, 9));
        assertSame(u, h.target);
        Vector e = Battle.getInstance().effects;
        assertEquals(1, e.size());
        assertSame(m, ((Animation)e.get(0)).target);
        assertFalse(h.hasFlag((byte)2));
        assertEquals(6, u.values[2]);
    }

    @Test
    public void equipmentLookEquipsAndClears() throws Exception {
        Hero h = me();
        // A cursor unit is set so the look change can be checked on it too: slot 9's parts are
        // copied there.
        w().cursor = new Unit();
        // Slot 1 with flag 0 sets dir 3 and parts 3 and 8 from the pairs (4, 5) and (6, 7); slot 4
        // sets part 9 (11, 12), shape 2, parts 5 and 10, weapon type 3 and mode 1.
        feed(msg(7440, o -> { in(o, 1); b(o, 1, 0, 0); sh(o, 3, 4, 5, 6, 7); }),
                msg(7440, o -> { in(o, 1); b(o, 4, 0); sh(o, 11, 12, 305, 2, 4, 5, 6, 7); }));
        assertEquals(3, h.dir);
        assertArrayEquals(p(4, 5), part(h, 3));
        assertArrayEquals(p(6, 7), part(h, 8));
        assertEquals(2, h.shape);
        assertArrayEquals(p(4, 5), part(h, 5));
        assertArrayEquals(p(11, 12), part(h, 9));
        assertArrayEquals(p(6, 7), part(h, 10));
        assertEquals(3, h.weaponType);
        assertEquals(1, h.mode);
        assertArrayEquals(p(11, 12), part(w().cursor, 9));
        // A flag of 1 clears: slot 1 takes dir 9 and part 3 (8, 7) but resets part 8 to -1, and
        // slot 4 with no shorts resets shape, parts 5 and 10 and the weapon type.
        feed(msg(7440, o -> { in(o, 1); b(o, 1, 1); sh(o, 9, 8, 7); }), msg(7440, o -> { in(o, 1); b(o, 4, 1); }));
        assertEquals(9, h.dir);
        assertArrayEquals(p(8, 7), part(h, 3));
        assertArrayEquals(p(-1, -1), part(h, 8));
        assertEquals(0, h.shape);
        assertArrayEquals(p(-1, -1), part(h, 5));
        assertArrayEquals(p(-1, -1), part(h, 10));
        assertEquals(-1, h.weaponType);
    }

    @Test
    public void unitAppears() throws Exception {
        // The hero's team 1 together with map type 1 makes the arriving unit hostile; in the next
        // test neither is set and the unit is not.
        me().team = 1;
        GameMap.getInstance().mapType = 1;
        feed(msg(10755, o -> unitRec(o, 2, "ann", 1)));
        Unit u = (Unit)w().units.get(2);
        assertEquals("ann", u.name);
        assertEquals(5, u.y);
        assertEquals(60, u.hp);
        assertTrue(u.visible);
        assertEquals(-1, u.state);
        assertEquals(2, u.stance);
        assertArrayEquals(p(41, 42), part(u, 5));
        assertArrayEquals(p(45, 46), part(u, 10));
        assertEquals(5, u.effectIcon);
        assertEquals(51, ((Item)u.equipment.get(9)).model);
        assertTrue(u.hostile);
        assertSame(u, ChatBox.getInstance().units.get("ann"));
    }

    @Test
    public void unitRecordReplacesOrHidesAndSkipsTheHero() throws Exception {
        Hero h = me();
        Unit old = unit(2);
        // A record for an existing id replaces the object, shown 0 leaves it hidden, and a record
        // with the hero's id leaves the hero in place.
        feed(msg(10755, o -> unitRec(o, 2, "ann", 0)), msg(10755, o -> unitRec(o, 1, "me", 1)));
        Unit u = (Unit)w().units.get(2);
        assertNotSame(old, u);
        assertFalse(u.visible);
        assertFalse(u.hostile);
        assertSame(h, w().units.get(1));
    }

    static byte[] hide(int kind, int id) throws IOException {
        // Target kind and id followed by four ints 11 to 14.
        return msg(10758, o -> { b(o, kind); in(o, id, 11, 12, 13, 14); });
    }

    @Test
    public void hideUnitMonsterAndBuilding() throws Exception {
        Unit u = unit(2);
        Bubble m = bub(3);
        Building k = new Building();
        k.id = 4;
        Controller.getInstance().add(k);
        // A unit keeps the four ints as its bars, a monster is hidden with maxHp 0, building 4 is
        // hidden, and unknown building 9 changes nothing.
        feed(hide(2, 2), hide(3, 3), hide(1, 4), hide(1, 9));
        assertFalse(u.visible);
        assertArrayEquals(new int[]{11, 12, 13, 14}, u.bars);
        assertFalse(m.visible);
        assertEquals(0, m.maxHp);
        assertFalse(k.visible);
    }

    static byte[] pet(int map, String name) throws IOException {
        // The record opens with the map id it belongs to.
        return msg(11554, o -> {
            sh(o, map); s(o, name); sh(o, 3); b(o, 1, 2, 3); s(o, "t"); in(o, 5, 6, 7); s(o, "own");
            sh(o, 0, 1, 2); b(o, 0); sh(o, 3, 4); b(o, 0, 0);
        });
    }

    @Test
    public void petOnlyForTheCurrentMap() throws Exception {
        MapTest.enter(5);
        // A pet for map 6 is ignored while map 5 is current; the one for map 5 is stored in the
        // chat box's unit table by name, with level 7 from its third int.
        feed(pet(6, "p1"));
        assertFalse(w().petSpawned);
        feed(pet(5, "p2"));
        assertTrue(w().petSpawned);
        Unit p = (Unit)ChatBox.getInstance().units.get("p2");
        assertEquals("own", p.ownerName);
        assertEquals(7, p.petLevel);
        assertArrayEquals(p(-1, -1), part(p, 5));
    }

    static byte[] monster(int map, int id) throws IOException {
        // The record opens with a map id; the ints give hp 60 and maxHp 70.
        return msg(11555, o -> { sh(o, map); in(o, id); s(o, "orc"); sh(o, 8); b(o, 2, 0, 1, 2, 3, 1); in(o, 60, 70, 5, 6); b(o, 6, 7, 2, 0); sh(o, 1, 2); });
    }

    @Test
    public void monsterAppearsOnTheCurrentMap() throws Exception {
        MapTest.enter(5);
        // A monster for another map is dropped before the monster table is ever created, so
        // bubbles stays null.
        feed(monster(6, 3));
        assertNull(w().bubbles);
        feed(monster(5, 4));
        Bubble m = (Bubble)w().bubbles.get(4);
        assertEquals("orc", m.name);
        assertTrue(m.active && m.elite && m.boss && m.hostile);
        assertEquals(70, m.maxHp);
        assertEquals(7, m.y);
        assertEquals(2, m.stance);
    }

    @Test
    public void monsterKind() throws Exception {
        Bubble m = bub(3);
        // Id, kind 4 and level 9; the message also sets values[3] to 1.
        feed(msg(11556, o -> { in(o, 3); b(o, 4, 9); }));
        assertEquals(4, m.kind);
        assertEquals(9, m.level);
        assertEquals(1, m.values[3]);
    }

    @Test
    public void monsterAnimation() throws Exception {
        Bubble m = bub(3);
        // Id, tone 4 and frame 9; the monster's animation gets 5 frames.
        feed(msg(11557, o -> { in(o, 3); b(o, 4, 9); }));
        assertEquals(4, m.tone);
        assertEquals(9, m.frame);
        assertEquals(5, m.animation.frames);
    }

    @Test
    public void monsterText() throws Exception {
        Bubble m = bub(3);
        feed(msg(11552, o -> { in(o, 3); s(o, "grr"); }));
        assertEquals("grr", m.text);
    }

    @Test
    public void messagesForUnknownTargetsAreIgnored() throws Exception {
        me();
        // Monster 3 is not registered and ids 9 exist nowhere, so every message finds no target
        // and no chat line is written.
        feed(msg(11556, o -> { in(o, 3); b(o, 4, 9); }), act(3, 3, 2), miss(3, 9), hp(9, 1, 1, 1, 0));
        assertTrue(ChatBox.getInstance().lines.isEmpty());
    }

    @Test
    public void battleActionIsQueuedAndMarksItsMonster() throws Exception {
        Bubble m = bub(3);
        // Ints 8 and 3 become the action id and its source monster, the bytes kind 1, index 2 and
        // position 4; the action is queued active and its monster marked.
        feed(msg(3600, o -> { in(o, 8, 3); b(o, 1, 2, 4); }));
        BattleAction a = (BattleAction)w().actions.get(0);
        assertEquals(8, a.id);
        assertEquals(3, a.sourceId);
        assertEquals(2, a.index);
        assertEquals(4, a.position);
        assertEquals(1, a.kind);
        assertTrue(a.active);
        assertTrue(m.marked);
    }

    @Test
    public void battleResultIsQueued() throws Exception {
        // The result takes id 8, kind 2 and position 4 and is queued active like an action.
        feed(msg(11569, o -> { in(o, 8); b(o, 2, 4); }));
        BattleAction a = (BattleAction)w().actions.get(0);
        assertEquals(8, a.id);
        assertEquals(4, a.position);
        assertEquals(2, a.kind);
        assertTrue(a.active);
    }

    // startX, startY, layer, speed, frames, caster kind, id, stance, loop, hits at (7, 8) with 4 frames on the hero and monster 3
    static byte[] cast(int caster) throws IOException {
        // The caster's record carries layer 1 and speed 2, giving the skill x 5 and 3 frames with
        // loop set.
        return msg(11544, o -> { sh(o, 5, 6); b(o, 1, 2, 3, 2); in(o, caster); b(o, 0, 1, 2); sh(o, 7, 8); b(o, 4, 2); in(o, 1); b(o, 3); in(o, 3); });
    }

    @Test
    public void castPlaysOnTheCasterAndItsHits() throws Exception {
        Hero h = me();
        Unit u = unit(2);
        u.stance = 6;
        u.currentSkill = new Slot();
        Bubble m = bub(3);
        // Without shared effects everything plays on the units: the caster's skill slot becomes
        // its animation with state 4 and stance kept at 6, the hero's effect takes x 7 and phase
        // 1, the monster's effect gets 4 frames, and Battle stays empty.
        feed(cast(2));
        Slot c = u.currentSkill;
        assertEquals(5, c.x);
        assertEquals(3, c.frames);
        assertTrue(c.loop);
        assertSame(c, u.animation.slot);
        assertEquals(4, u.state);
        assertEquals(6, u.stance);
        assertSame(u, h.target);
        assertEquals(7, h.effect.x);
        assertEquals(1, h.effectPhase);
        assertEquals(4, m.effect.frames);
        assertSame(m.effect, m.animation.slot);
        assertTrue(Battle.getInstance().effects.isEmpty());
    }

    @Test
    public void castWithSharedEffectsGoesThroughBattle() throws Exception {
        // With shared effects the same cast yields three Battle animations, the first on the
        // caster and the third from the caster to the monster; with targetMode 0 the hero gets no
        // target and the caster no animation.
        Config.sharedEffects = true;
        Hero h = me();
        Unit u = unit(2);
        u.currentSkill = new Slot();
        Bubble m = bub(3);
        w().targetMode = 0;
        feed(cast(2));
        Vector e = Battle.getInstance().effects;
        assertEquals(3, e.size());
        assertSame(u, ((Animation)e.get(0)).target);
        assertSame(u, ((Animation)e.get(2)).source);
        assertSame(m, ((Animation)e.get(2)).target);
        assertNull(u.animation);
        assertNull(h.target);
    }

    @Test
    public void applyModesFollowsStatusEffects() {
        Hero h = me();
        // Effects {1, 4, 5} keep moving but block attacking and skills and set immune; {3} blocks
        // moving and clears immune; null allows all three.
        h.statusEffects = new byte[]{1, 4, 5};
        PacketProcessor.getInstance().applyModes();
        assertTrue(h.canMove);
        assertFalse(h.canAttack || h.canUseSkill);
        assertTrue(h.immune);
        h.statusEffects = new byte[]{3};
        PacketProcessor.getInstance().applyModes();
        assertFalse(h.canMove || h.immune);
        h.statusEffects = null;
        PacketProcessor.getInstance().applyModes();
        assertTrue(h.canMove && h.canAttack && h.canUseSkill);
    }

    @Test
    public void updateSlotsCutsRemainingToTheNewCooldown() {
        Slot a = new Slot();
        a.id = 5;
        a.remaining = 30;
        Slot c = new Slot();
        c.id = 6;
        c.remaining = 10;
        w().slots.add(a);
        w().slots.add(c);
        // Ids and cooldowns pair by index: slot 5's remaining 30 is cut to its new cooldown 20,
        // slot 6 keeps 10 under 40, and id 9 matches no slot.
        PacketProcessor.getInstance().updateSlots(new int[]{5, 6, 9}, new int[]{20, 40, 1});
        assertEquals(20, a.cooldown);
        assertEquals(20, a.remaining);
        assertEquals(40, c.cooldown);
        assertEquals(10, c.remaining);
    }
}
