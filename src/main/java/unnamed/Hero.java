/*
 * Player character extending Unit; the constructor stores each new instance in the static hero, so
 * the latest one created is the hero that code such as Effects.clearSelection and
 * GameMap.isEnemySide reads. It adds stats, permission flags for moving, attacking and skills, a
 * target, a followed unit and a path.
 */
package unnamed;

import java.util.Vector;

/**
 * The player's own character; creating one makes it the hero.
 */
public class Hero extends Unit {

    public static Hero hero;
    public static int lastId;

    public int level;
    public int exp;
    public int maxExp;
    public int money;
    public int points;
    public short fame;
    public byte color;
    public int power;
    public short rankLevel;
    public int str, agi, intel, vit, dex, luck;
    public int atk, def, matk, mdef, hit, eva, crit, speed;
    public int moveRange, attackRange, aiLevel, maxLevel;
    public String desc, icon, sprite, portrait, battleBgm, motto, note;
    public short portraitId;
    public int skillA, skillB, skillC, skillD, skillE, skillF;
    public int extra;
    public byte skillLevel;
    public short friendCount;
    public short friendLimit;

    public boolean canMove = true;
    public boolean canAttack = true;
    public boolean canUseSkill = true;
    public boolean immune;

    public Labels target;
    public Unit following;
    public Vector path = new Vector();

    public Hero() {
        hero = this;
    }

    public void setTarget(Labels target) {
        this.target = target;
    }

    public void follow(Unit unit) {
        this.following = unit;
    }

    /** Keeps the highest skill level learnt. */
    public void updateSkill(byte level) {
        // Lower or equal levels are ignored: with skillLevel 3, updateSkill(2) leaves 3 and
        // updateSkill(5) sets 5.
        if (level > this.skillLevel) {
            this.skillLevel = level;
        }
    }
}
