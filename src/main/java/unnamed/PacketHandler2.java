/*
 * Reads one server message from a DataInputStream and applies it to the client's shared state,
 * choosing the field layout by the numeric id passed with the stream. handlePacket is the only
 * method: each case reads its fields strictly in wire order, then writes them into singletons and
 * static fields such as Config, Session, CharacterScreen, World, GameMap, Hero.hero, Controller
 * and Battle, or hands the stream to PacketProcessor to parse. Several cases depend on state set
 * by earlier ones, for example Config.mode set to 1 by 1029 and later tested by 10754. Any
 * exception is printed and swallowed, and the method returns the id it was given on every path.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds no per-packet state of its own; everything a packet changes lives in other classes' shared
 * fields, so calls can come in any order the server sends.
 */
public class PacketHandler2 {
   /**
    * The reference is copied once when the handler is constructed, so a later reassignment of
    * Game.texts is not seen here; indices 27 to 42 of it supply the fixed text fragments used in
    * chat and combat messages below.
    */
   private TextTable strings = Game.texts;

   /**
    * Precondition: the stream is positioned just after the id, at the first field of this message.
    * Each case must read exactly the fields it expects and in order, since every later read
    * depends on the position. An unknown id reads nothing. A failure part way through leaves the
    * fields already assigned in place, because the catch at the end does no rollback.
    */
   public short handlePacket(DataInputStream stream, short packetId) {
      try {
         switch (packetId) {
         // Server list and login result. The four Config server arrays are rebuilt from scratch,
         // so any list from an earlier 735 is discarded.
         case 735: {
            Game.getInstance().loaded = true;
            Client.version = PacketProcessor.getInstance().version;
            CharacterScreen.getInstance().remember = true;
            // The login code is read before the message string and both are printed together only
            // in debug mode.
            Config.loginCode = stream.readInt();
            String message = stream.readUTF();
            if (ScreenManager.getInstance().debugMode && World.debugPrefix != null) {
               Game.print(World.debugPrefix + Config.loginCode + message);
            }

            // count sizes both the temporary arrays, indexed by the slot each entry carries, and
            // the Config arrays, which receive the final order.
            byte count = stream.readByte();
            String[] names = new String[count];
            short[] ids = new short[count];
            boolean[] flags = new boolean[count];
            byte[] states = new byte[count];
            Config.serverNames = new String[count];
            Config.serverIds = new short[count];
            Config.serverFlags = new boolean[count];
            Config.serverStates = new byte[count];
            // Runs before the reorder loop below reads Session.lastServerId and before Session's
            // account fields are passed to setAccount.
            Session.loadSettings();
            // Next free Config position for entries other than the last used server; it is
            // pre-incremented, so the first such entry lands at position 1 and position 0 stays
            // reserved.
            byte index = 0;

            // entries arrive with a 1-based slot number
            for (byte i = 0; i < count; i++) {
               byte slot = stream.readByte();
               short serverId = stream.readShort();
               String serverName = stream.readUTF();
               boolean serverFlag = stream.readByte() == 1;
               byte serverState = stream.readByte();
               // Every field of the entry has already been read, so skipping an out-of-range slot
               // keeps the stream aligned. A slot that appears twice is overwritten by the later
               // entry, and a slot never sent keeps null, 0 or false.
               if (slot < 1 || slot > count) {
                  continue;
               }

               // Slots are 1-based on the wire: slot 1 fills index 0, slot count fills index
               // count-1.
               ids[slot - 1] = serverId;
               names[slot - 1] = serverName;
               flags[slot - 1] = serverFlag;
               states[slot - 1] = serverState;
            }

            // the last used server, if known, is moved to the front
            for (byte i = 0; i < count; i++) {
               // Example with ids {5,7,9} and lastServerId 7: id 5 goes to position 1, id 7 to
               // position 0, id 9 to position 2, giving {7,5,9}. With lastServerId below zero the
               // slot order is copied unchanged.
               if (Session.lastServerId >= 0) {
                  if (ids[i] == Session.lastServerId) {
                     Config.serverIds[0] = Session.lastServerId;
                     Config.serverNames[0] = names[i];
                     Config.serverFlags[0] = flags[i];
                     Config.serverStates[0] = states[i];
                  } else {
                     index++;
                     if (index < count) {
                        Config.serverIds[index] = ids[i];
                        Config.serverNames[index] = names[i];
                        Config.serverFlags[index] = flags[i];
                        Config.serverStates[index] = states[i];
                     } else {
                        // index reaches count only when no entry matched lastServerId. Example
                        // with ids {5,7,9} and lastServerId 4: index becomes 1, 2, then 3, and the
                        // Config arrays are replaced by the slot-ordered arrays {5,7,9},
                        // discarding the partial copies written before.
                        Config.serverIds = ids;
                        Config.serverNames = names;
                        Config.serverFlags = flags;
                        Config.serverStates = states;
                     }
                  }
               } else {
                  Config.serverIds[i] = ids[i];
                  Config.serverNames[i] = names[i];
                  Config.serverFlags[i] = flags[i];
                  Config.serverStates[i] = states[i];
               }
            }

            CharacterScreen.getInstance().serversLoaded = true;
            // A non-empty account name on the character screen takes precedence over the values
            // stored in Session. The two branches also call selectServer and setAccount in
            // opposite order.
            if (!CharacterScreen.getInstance().accountName.equals("")) {
               Session.selectServer(CharacterScreen.getInstance().serverId);
               Session.setAccount(CharacterScreen.getInstance().accountName, CharacterScreen.getInstance().password, CharacterScreen.getInstance().remember);
            } else {
               Session.setAccount(Session.accountName, Session.password, Session.remember);
               Session.selectServer(Session.serverId);
            }

            // Display is initialised here only when Boot has no screen yet.
            if (Boot.screen == null) {
               Display.getInstance().init();
            }

            return packetId;
         }
         case 736: {
            // Name or status text. If it contains text fragment 27, the screen moves to state 2;
            // otherwise it moves to state 0. Both paths clear pending and pass the text to the
            // chat box.
            String text = stream.readUTF();
            if (text.indexOf(this.strings.get(27)) != -1) {
               CharacterScreen.getInstance().pending = null;
               ChatBox.getInstance().setName(text);
               CharacterScreen.getInstance().changeState((byte)2, (byte)-1, (byte)1);
               return packetId;
            }

            CharacterScreen.getInstance().pending = null;
            ChatBox.getInstance().setName(text);
            CharacterScreen.getInstance().changeState((byte)0, (byte)-1, (byte)1);
            return packetId;
         }
         case 738:
            // The contact block precedes the group block on the wire, so the reads must stay in
            // this order. Each list is cleared just before its block is read.
            ChatBox.getInstance().clearContacts();
            ChatBox.getInstance().readContacts(stream);
            ChatBox.getInstance().clearGroups();
            ChatBox.getInstance().readGroups(stream);
            CharacterScreen.getInstance().dirty = true;
            CharacterScreen.getInstance().refresh();
            // Loading may not exist at this point, so progress is only set when an instance is
            // present.
            if (Loading.getInstance() != null) {
               Loading.getInstance().setPercent(100);
            }

            return packetId;
         case 750: {
            // Character list. A leading short is read and discarded. The slot bytes for all
            // characters come in one block before the character records, and record i pairs with
            // slots[i].
            Client.version = PacketProcessor.getInstance().version;
            stream.readShort();
            byte count = stream.readByte();
            CharacterScreen.getInstance().clearCharacters();
            if (count > 0) {
               // Example with count 2: two slot bytes are read first, then two full records, each
               // ending with its equipment data.
               byte[] slots = new byte[count];
               for (byte i = 0; i < count; i++) {
                  slots[i] = stream.readByte();
               }

               for (byte i = 0; i < count; i++) {
                  int id = stream.readInt();
                  String name = stream.readUTF();
                  byte job = stream.readByte();
                  byte team = stream.readByte();
                  byte rank = stream.readByte();
                  short classId = stream.readShort();
                  Unit unit = new Unit();
                  // The argument order differs from the read order. classId comes before
                  // rank, and the slot comes before team. Keep this when adding fields.
                  CharacterScreen.getInstance().initCharacter(unit, id, name, job, classId, rank, slots[i], team);
                  // Consumes the rest of this character's record, so it must run before the next
                  // iteration reads the following id.
                  unit.readEquipment(stream);
                  // fall back to default clothes when the resources are missing
                  if (Resources.getImage(5, "/equip/" + unit.equipImage + ".png") == null
                        || Resources.getData(5, "/equip/" + unit.equipAnim + ".anu") == null) {
                     // The two returned ids are passed as the pair for part 3. For the weapon
                     // below they go to part 5.
                     short[] defaults = Effects.getInstance().getClothesIds(unit.clothesType);
                     unit.setPart(3, defaults[0], defaults[1]);
                  }

                  // fall back to the default weapon when the resources are missing
                  if (Resources.getImage(6, "/weapon/" + unit.weaponImage + ".png") == null
                        || Resources.getData(6, "/weapon/" + unit.weaponAnim + ".anu") == null) {
                     short[] defaults = Effects.getInstance().getWeaponIds(unit.weaponType);
                     unit.setPart(5, defaults[0], defaults[1]);
                  }

                  // Each unit is put into a fixed starting state and frame 0 before it is stored.
                  unit.setState((byte)0, (byte)2, (byte)1);
                  unit.setFrame(0);
                  // Keyed by the slot byte boxed as an Integer; two records with the same slot
                  // leave only the later unit.
                  CharacterScreen.getInstance().characters.put(new Integer(slots[i]), unit);
               }
            }

            // Runs even when count is 0, so the screen is shown with an empty character list.
            ChatBox.getInstance().setVisible(true);
            CharacterScreen.getInstance().showTitle(CharacterScreen.getInstance().title, (byte)-1, (byte)-1);
            Display.getInstance().onCharacterList();
            return packetId;
         }
         case 751: {
            // Unlike 735, 750 and 10753, which copy the version from PacketProcessor, this message
            // carries the version itself.
            Client.version = stream.readInt();
            String title = stream.readUTF();
            String body = stream.readUTF();
            String notice = stream.readUTF();
            // All three strings are stored whatever the mode. Session.noticeMode only chooses
            // which message is shown and which shown flag is set.
            World.loginTitle = title;
            World.loginBody = body;
            World.loginNotice = notice;
            if (Session.noticeMode) {
               World.messageShown = true;
               // Title and body are joined with no separator.
               Game.getInstance().showMessage((byte)1, title + body);
            } else {
               World.noticeShown = true;
               Game.getInstance().showMessage((byte)2, notice);
            }

            Display.getInstance().onNotice();
            return packetId;
         }
         case 752: {
            int id = stream.readInt();
            // Only slots 0 to 2 are searched, and the first unit whose id matches is removed. If
            // none matches, nothing is removed but pending is still cleared and the selection
            // still resets to slotIds[0].
            for (byte slot = 0; slot < 3; slot++) {
               if (CharacterScreen.getInstance().characters.containsKey(new Integer(slot))
                     && ((Unit)CharacterScreen.getInstance().characters.get(new Integer(slot))).id == id) {
                  CharacterScreen.getInstance().characters.remove(new Integer(slot));
                  break;
               }
            }

            CharacterScreen.getInstance().pending = null;
            CharacterScreen.getInstance().select((short)CharacterScreen.getInstance().slotIds[0]);
            return packetId;
         }
         case 753: {
            // A single new character. The record matches a 750 record except that the slot byte
            // leads it. No missing-resource fallback for clothes or weapon is run here.
            byte slot = stream.readByte();
            int id = stream.readInt();
            String name = stream.readUTF();
            byte job = stream.readByte();
            byte team = stream.readByte();
            byte rank = stream.readByte();
            short classId = stream.readShort();
            Unit unit = new Unit();
            CharacterScreen.getInstance().initCharacter(unit, id, name, job, classId, rank, slot, team);
            unit.readEquipment(stream);
            // dirty is set and select runs before the new unit is placed into characters under its
            // slot.
            CharacterScreen.getInstance().dirty = true;
            CharacterScreen.getInstance().select((short)CharacterScreen.getInstance().slotIds[0]);
            CharacterScreen.getInstance().pending = null;
            unit.setState((byte)0, (byte)2, (byte)1);
            unit.setFrame(0);
            CharacterScreen.getInstance().characters.put(new Integer(slot), unit);
            return packetId;
         }
         case 1025:
            // When Hero.hero is null nothing is read, so the rest of this message stays unread.
            if (Hero.hero != null) {
               Hero.hero.level = stream.readInt();
               Hero.hero.exp = stream.readInt();
               Hero.hero.maxExp = stream.readInt();
               Hero.hero.money = stream.readInt();
               Hero.hero.hp = stream.readInt();
               Hero.hero.maxHp = stream.readInt();
               // hp is clamped to maxHp as soon as maxHp is known. mp is stored as received.
               if (Hero.hero.hp > Hero.hero.maxHp) {
                  Hero.hero.hp = Hero.hero.maxHp;
               }

               Hero.hero.mp = stream.readInt();
               Hero.hero.maxMp = stream.readInt();
               Hero.hero.str = stream.readShort();
               Hero.hero.agi = stream.readShort();
               Hero.hero.intel = stream.readShort();
               Hero.hero.vit = stream.readShort();
               Hero.hero.dex = stream.readShort();
               Hero.hero.luck = stream.readShort();
               Hero.hero.atk = stream.readInt();
               Hero.hero.def = stream.readInt();
               Hero.hero.matk = stream.readInt();
               Hero.hero.mdef = stream.readInt();
               Hero.hero.hit = stream.readInt();
               Hero.hero.eva = stream.readInt();
               Hero.hero.crit = stream.readInt();
               Hero.hero.speed = stream.readInt();
               Hero.hero.moveRange = stream.readInt();
               Hero.hero.attackRange = stream.readInt();
               Hero.hero.aiLevel = stream.readInt();
               Hero.hero.maxLevel = stream.readInt();
               Hero.hero.title = stream.readUTF();
               Hero.hero.desc = stream.readUTF();
               Hero.hero.icon = stream.readUTF();
               Hero.hero.sprite = stream.readUTF();
               Hero.hero.skillA = stream.readInt();
               Hero.hero.skillB = stream.readInt();
               Hero.hero.skillC = stream.readInt();
               Hero.hero.skillD = stream.readInt();
               Hero.hero.skillE = stream.readInt();
               Hero.hero.skillF = stream.readInt();
               Hero.hero.portrait = stream.readUTF();
               Hero.hero.portraitId = stream.readShort();
               Hero.hero.battleBgm = stream.readUTF();
               Hero.hero.job = stream.readByte();
               Hero.hero.faction = stream.readUTF();
               Hero.hero.guildName = stream.readUTF();
               Hero.hero.motto = stream.readUTF();
               Hero.hero.note = stream.readUTF();
               Hero.hero.classId = stream.readShort();

               // optional trailing field
               try {
                  // If the stream has no more data here, the read throws, the exception is
                  // discarded, extra keeps its previous value, and the packet still completes
                  // normally.
                  Hero.hero.extra = stream.readInt();
               } catch (Exception ignored) {
               }

               // If a battle is active and in state -7, the turn is ended after the stats update.
               if (ChatBox.getInstance().activeBattle != null && Battle.getInstance().state() == -7) {
                  Battle.getInstance().endTurn();
               }

               if (Battle.getInstance().layout != null) {
                  // The six base stats are copied in the fixed order str, agi, intel, vit, dex,
                  // luck, and only while a battle layout exists.
                  Layout.bounds = new int[]{Hero.hero.str, Hero.hero.agi, Hero.hero.intel, Hero.hero.vit, Hero.hero.dex, Hero.hero.luck};
                  return packetId;
               }
            }

            return packetId;
         case 1029:
            // Map data. Progress goes to 90 after the map is read and to 100 once the view is
            // centred on the hero.
            PacketProcessor.getInstance().readMap(stream);
            Loading.getInstance().setPercent(90);
            GameMap.getInstance().centerOn(Hero.hero.x, Hero.hero.y);
            Loading.getInstance().setPercent(100);
            // Mode 1 is what the 10754 handler checks before removing overlays and resetting the
            // controller.
            Config.mode = 1;
            Game.getInstance().frameDelay = 1000;
            Display.getInstance().onEnterGame();
            Display.getInstance().setDirection((byte)0);
            return packetId;
         case 1032: {
            // The id, a discarded byte, a length-prefixed value list, stance and mode are all read
            // before the unit lookup, so the stream stays aligned even when the unit is unknown.
            int id = stream.readInt();
            stream.readByte();
            // The length byte is read inline. readFully then fills exactly that many bytes or
            // throws at end of stream.
            byte[] values = new byte[stream.readByte()];
            stream.readFully(values);
            byte stance = stream.readByte();
            byte mode = stream.readByte();
            if (World.getInstance().units != null) {
               Unit unit = (Unit)World.getInstance().units.get(new Integer(id));
               if (unit != null) {
                  for (int i = 0; i < values.length; i++) {
                     // Each value is applied in wire order with setValue(1, value), zeros
                     // included. The 11545 bubble handler skips zero values instead.
                     unit.setValue((byte)1, values[i]);
                  }

                  unit.setState((byte)7, stance, mode);
                  return packetId;
               }
            }

            return packetId;
         }
         case 1043: {
            String text = stream.readUTF();
            // The received text replaces the contents of the shared Input.
            Input.getInstance().setText(text);
            return packetId;
         }
         case 3600:
            // These three ids are parsed entirely by PacketProcessor, which must consume the whole
            // payload.
            PacketProcessor.getInstance().readBattleAction(stream);
            return packetId;
         case 6657:
            PacketProcessor.getInstance().readHero(stream);
            return packetId;
         case 6658:
            PacketProcessor.getInstance().readInventoryUpdate(stream);
            return packetId;
         case 7185: {
            // All three fields are read first. kind 2 looks up a unit and kind 3 a bubble. An
            // unknown kind, a missing table or a missing entry ends the packet with no change.
            byte kind = stream.readByte();
            int id = stream.readInt();
            byte action = stream.readByte();
            if (kind == 2 && World.getInstance().units != null) {
               Unit unit = (Unit)World.getInstance().units.get(new Integer(id));
               if (unit != null) {
                  if (action == 1) {
                     Controller.getInstance().show(unit);
                     return packetId;
                  }

                  if (action == 2) {
                     Controller.getInstance().remove(unit);
                     return packetId;
                  }

                  if (action == 3) {
                     // Action 3 marks the unit dead and clears its bubble id. The controller's
                     // selection is cleared only when the unit is the hero.
                     unit.bubbleId = -1;
                     unit.dead = true;
                     if (unit.id == Hero.hero.id) {
                        Controller.getInstance().selectedUnit = null;
                     }

                     return packetId;
                  }

                  if (action == 4) {
                     // Action 4 is skipped when the unit is already in mode 5 or has flag 5, so a
                     // repeat does not redo the updates. Otherwise hp and mp are refreshed to 0
                     // with the unit's max values, and the hero also gets message fragment 33.
                     if (unit.mode != 5 && !unit.hasFlag((byte)5)) {
                        unit.setValue((byte)5, unit.stance);
                        Controller.getInstance().updateHp(unit, 0, unit.maxHp);
                        Controller.getInstance().updateMp(unit, 0, unit.maxMp);
                        if (id == Hero.hero.id) {
                           Controller.getInstance().addMessage(this.strings.get(33), (byte)1);
                           return packetId;
                        }
                     }

                     return packetId;
                  }

                  // Actions 5–9 map to addStatus 1–5 and actions 10–14 to removeStatus 1–5. For
                  // example, action 7 gives addStatus(3).
                  if (action >= 5 && action <= 9) {
                     unit.addStatus((byte)(action - 4));
                     if (unit.id == Hero.hero.id) {
                        // Status changes re-apply modes only for the hero's own unit.
                        PacketProcessor.getInstance().applyModes();
                     }

                     return packetId;
                  }

                  if (action >= 10 && action <= 14) {
                     unit.removeStatus((byte)(action - 9));
                     if (unit.id == Hero.hero.id) {
                        PacketProcessor.getInstance().applyModes();
                     }

                     return packetId;
                  }
               }

               return packetId;
            }

            if (kind == 3 && World.getInstance().bubbles != null) {
               // Bubbles react to actions 2, 4, 5 to 9 and 10 to 14, using the same offsets as
               // units. For example, action 12 gives removeStatus(3). Actions 1 and 3 do nothing
               // for a bubble.
               Bubble bubble = (Bubble)World.getInstance().bubbles.get(new Integer(id));
               if (bubble != null) {
                  if (action == 2) {
                     bubble.setValue((byte)3, (byte)4);
                     return packetId;
                  }

                  if (action == 4) {
                     bubble.setValue((byte)5, bubble.stance);
                     return packetId;
                  }

                  if (action >= 5 && action <= 9) {
                     bubble.addStatus((byte)(action - 4));
                     return packetId;
                  }

                  if (action >= 10 && action <= 14) {
                     bubble.removeStatus((byte)(action - 9));
                  }

                  return packetId;
               }
            }

            return packetId;
         }
         case 7186: {
            // hp is the new absolute value and amount is the signed change: positive means
            // healing, zero or negative means damage. showMessage and critical only affect the
            // feedback.
            byte kind = stream.readByte();
            int id = stream.readInt();
            int hp = stream.readInt();
            int amount = stream.readInt();
            byte showMessage = stream.readByte();
            byte critical = stream.readByte();
            Labels target = null;
            if (kind == 2 && World.getInstance().units != null) {
               // For units the controller gets the new hp with -1 as the max value. Bubbles skip
               // this call.
               Controller.getInstance().updateHp((Unit)World.getInstance().units.get(new Integer(id)), hp, -1);
               target = (Labels)World.getInstance().units.get(new Integer(id));
            } else if (kind == 3 && World.getInstance().bubbles != null) {
               target = (Labels)World.getInstance().bubbles.get(new Integer(id));
            }

            if (target != null) {
               // The new hp is stored and clamped to maxHp before any feedback is shown.
               target.hp = hp;
               if (target.hp > target.maxHp) {
                  target.hp = target.maxHp;
               }

               if (showMessage == 1) {
                  // Example with amount -25 and critical 1: damage(25, 2) runs and the message
                  // shows 25. With amount 30: heal(30). An amount of 0 takes a damage branch with
                  // 0. Messages for the hero use different fragments and type codes from those for
                  // other targets.
                  if (amount > 0) {
                     target.heal(amount);
                     if (id == Hero.hero.id) {
                        Controller.getInstance().addMessage(this.strings.get(36) + Math.abs(amount) + this.strings.get(37), (byte)3);
                     } else {
                        Controller.getInstance().addMessage(this.strings.get(36) + target.name + " " + Math.abs(amount) + this.strings.get(37), (byte)4);
                     }
                  } else if (critical == 1) {
                     target.damage(-amount, (byte)2);
                     if (id == Hero.hero.id) {
                        Controller.getInstance().addMessage(this.strings.get(38) + Math.abs(amount) + this.strings.get(39), (byte)2);
                     } else {
                        Controller.getInstance().addMessage(this.strings.get(40) + target.name + this.strings.get(41) + Math.abs(amount) + this.strings.get(39), (byte)1);
                     }
                  } else {
                     target.damage(-amount, (byte)1);
                     if (id == Hero.hero.id) {
                        Controller.getInstance().addMessage(this.strings.get(38) + Math.abs(amount) + this.strings.get(42), (byte)2);
                     } else {
                        Controller.getInstance().addMessage(this.strings.get(40) + target.name + this.strings.get(41) + Math.abs(amount) + this.strings.get(42), (byte)1);
                     }
                  }
               }
            }

            if (ChatBox.getInstance().activeBattle != null && Battle.getInstance().state() == -7) {
               return packetId;
            }

            return packetId;
         }
         case 7187: {
            // Shows a hit-free feedback. The hero is recognised here by comparing names, not ids,
            // and gets fragment 34. Other units and bubbles get fragment 35 followed by their
            // name.
            byte kind = stream.readByte();
            int id = stream.readInt();
            Labels target = null;
            if (kind == 2 && World.getInstance().units != null) {
               target = (Labels)World.getInstance().units.get(new Integer(id));
               if (target != null && target.name.equals(Hero.hero.name)) {
                  Controller.getInstance().addMessage(this.strings.get(34), (byte)2);
               } else if (target != null) {
                  Controller.getInstance().addMessage(this.strings.get(35) + target.name, (byte)1);
               }
            } else if (kind == 3 && World.getInstance().bubbles != null) {
               target = (Labels)World.getInstance().bubbles.get(new Integer(id));
               if (target != null) {
                  Controller.getInstance().addMessage(this.strings.get(35) + target.name, (byte)1);
               }
            }

            if (target != null) {
               // damage(0, 3) runs for any target that was found, whatever its kind.
               target.damage(0, (byte)3);
            }

            return packetId;
         }
         case 7189: {
            int gain = 0;
            // The new mp is absolute. gain is worked out before mp is stored, because it compares
            // against the old value.
            byte kind = stream.readByte();
            int id = stream.readInt();
            int mp = stream.readInt();
            byte showGain = stream.readByte();
            Labels target = null;
            if (kind == 2 && World.getInstance().units != null) {
               Controller.getInstance().updateMp((Unit)World.getInstance().units.get(new Integer(id)), mp, -1);
               target = (Labels)World.getInstance().units.get(new Integer(id));
            } else if (kind == 3 && World.getInstance().bubbles != null) {
               target = (Labels)World.getInstance().bubbles.get(new Integer(id));
            }

            if (target != null) {
               // Example with old mp 10 and new mp 25: gain is 15, and gainMp(15) runs only if
               // showGain is 1. A drop in mp gives no gain. The stored value is then clamped to
               // maxMp.
               if (mp > target.mp) {
                  gain = mp - target.mp;
                  if (gain > 0 && showGain == 1) {
                     target.gainMp(gain);
                  }
               }

               target.mp = mp;
               if (target.mp > target.maxMp) {
                  target.mp = target.maxMp;
               }
            }

            // As in 1025, an active battle in state -7 ends its turn after the mp update.
            if (ChatBox.getInstance().activeBattle != null && Battle.getInstance().state() == -7) {
               Battle.getInstance().endTurn();
            }

            return packetId;
         }
         case 7190: {
            // The attacker kind and id, the target kind and id, and the hit effect position are
            // all read before any lookup. An attacker not found in its table ends the packet with
            // no change.
            byte kind = stream.readByte();
            int id = stream.readInt();
            byte targetKind = stream.readByte();
            int targetId = stream.readInt();
            short effectX = stream.readShort();
            short effectY = stream.readShort();
            Labels attacker = null;
            if (kind == 2 && World.getInstance().units != null) {
               attacker = (Unit)World.getInstance().units.get(new Integer(id));
            } else if (kind == 3 && World.getInstance().bubbles != null) {
               attacker = (Bubble)World.getInstance().bubbles.get(new Integer(id));
            }

            if (attacker != null) {
               Labels target = null;
               if (targetKind == 2 && World.getInstance().units != null) {
                  target = (Unit)World.getInstance().units.get(new Integer(targetId));
                  // When the hero is attacked and no target is locked, the hero turns its target
                  // toward the attacker.
                  if (targetId == Hero.hero.id && World.getInstance().lockedTarget == -1) {
                     Hero.hero.setTarget(attacker);
                  }
               } else if (targetKind == 3 && World.getInstance().bubbles != null) {
                  target = (Bubble)World.getInstance().bubbles.get(new Integer(targetId));
               }

               // The hit effect is only shown when the attacker is a unit and the target was found
               // as a unit or a bubble. Bubble attackers never create one. Config.sharedEffects chooses
               // between the shared effect path and the target's own apply.
               if (target != null && kind == 2 && (targetKind == 3 || targetKind == 2)) {
                  // A fresh Slot with fixed settings is built at the received position for each
                  // hit and played either through Battle or by the target itself.
                  Slot slot = new Slot(effectX, effectY, (byte)1);
                  slot.kind = 1;
                  slot.count = 2;
                  slot.ttl = 1;
                  slot.power = 1;
                  slot.stackable = false;
                  if (targetKind == 3) {
                     if (Config.sharedEffects) {
                        Battle.getInstance().play(target, null, slot);
                     } else {
                        ((Bubble)target).playSkill(slot);
                     }
                  } else if (targetKind == 2) {
                     if (Config.sharedEffects) {
                        Battle.getInstance().play(target, null, slot);
                     } else {
                        ((Unit)target).playSkill(slot);
                     }
                  }
               }

               // Only attackers other than the hero update their value 2, toward the distance to
               // the target, or back to their own stance when the target was not found. The hero's
               // own attacks change nothing here.
               if (id != Hero.hero.id) {
                  if (target != null) {
                     attacker.setValue((byte)2, Controller.getInstance().distance(attacker.x, attacker.y, attacker.z, target.x, target.y, target.z));
                     return packetId;
                  }

                  attacker.setValue((byte)2, attacker.stance);
                  return packetId;
               }
            }

            return packetId;
         }
         case 7440: {
            // A flag byte of 0 means a part is being equipped; any other value means it is being
            // removed. In both branches, nothing after the flag is read if the unit is not found.
            int id = stream.readInt();
            byte part = stream.readByte();
            if (stream.readByte() == 0) {
               if (World.getInstance().units != null) {
                  Unit unit = (Unit)World.getInstance().units.get(new Integer(id));
                  if (unit != null) {
                     // For part 4, two shorts for part 9 and a weapon type short come first; every
                     // other part has a single byte there instead, which is discarded. Five shorts
                     // follow in every case.
                     if (part == 4) {
                        // Java evaluates arguments left to right, so the first short read becomes
                        // the first argument.
                        unit.setPart(9, stream.readShort(), stream.readShort());
                        unit.weaponType = Labels.typeOf(stream.readShort());
                     } else {
                        stream.readByte();
                     }

                     short styleId = stream.readShort();
                     short clothesId = stream.readShort();
                     short colorId = stream.readShort();
                     short extraId = stream.readShort();
                     short extraColor = stream.readShort();
                     if (part == 0) {
                        // Part 0 uses only clothesId and colorId for part 2; the style and extra
                        // values are read but unused.
                        unit.setPart(2, clothesId, colorId);
                     } else if (part == 1) {
                        // For part 1, styleId goes into dir, and Config.sharedBodies chooses
                        // between setting the body through Battle and setting part 3 directly. The
                        // refresh flag is true only for the hero.
                        unit.dir = styleId;
                        if (Config.sharedBodies) {
                           Battle.getInstance().setBody(unit, clothesId, colorId);
                           if (unit.id == Hero.hero.id) {
                              Battle.getInstance().refresh((byte)1, true);
                           } else {
                              Battle.getInstance().refresh((byte)1, false);
                           }
                        } else {
                           unit.setPart(3, clothesId, colorId);
                        }

                        unit.setPart(8, extraId, extraColor);
                     } else if (part == 4) {
                        unit.shape = styleId;
                        if (Config.sharedWeapons) {
                           Battle.getInstance().setWeapon(unit, clothesId, colorId);
                           if (unit.id == Hero.hero.id) {
                              Battle.getInstance().refresh((byte)2, true);
                           } else {
                              Battle.getInstance().refresh((byte)2, false);
                           }
                        } else {
                           unit.setPart(5, clothesId, colorId);
                        }

                        unit.setPart(10, extraId, extraColor);
                     }

                     // Runs after any part value, including those other than 0, 1 and 4, which
                     // only consume their fields.
                     unit.setState((byte)0, unit.stance, (byte)1);
                  }
               }
            } else if (World.getInstance().units != null) {
               Unit unit = (Unit)World.getInstance().units.get(new Integer(id));
               if (unit != null) {
                  if (part == 0) {
                     // Removal sets each affected part to the pair -1, -1. Parts 0 and 4 read
                     // nothing more from the stream; part 1 reads three shorts.
                     unit.setPart(2, (short)-1, (short)-1);
                  } else if (part == 1) {
                     unit.dir = stream.readShort();
                     short clothesId = stream.readShort();
                     short colorId = stream.readShort();
                     Tiles.getInstance().log("clothesId:" + clothesId);
                     if (Config.sharedBodies) {
                        Battle.getInstance().setBody(unit, clothesId, colorId);
                        if (unit.id == Hero.hero.id) {
                           Battle.getInstance().refresh((byte)1, true);
                        } else {
                           Battle.getInstance().refresh((byte)1, false);
                        }
                     } else {
                        unit.setPart(3, clothesId, colorId);
                     }

                     unit.setPart(8, (short)-1, (short)-1);
                  } else if (part == 4) {
                     // Removing the weapon also resets shape to 0, clears parts 9 and 10, and sets
                     // weaponType to -1.
                     unit.shape = 0;
                     if (Config.sharedWeapons) {
                        Battle.getInstance().setWeapon(unit, (short)-1, (short)-1);
                        if (unit.id == Hero.hero.id) {
                           Battle.getInstance().refresh((byte)2, true);
                        } else {
                           Battle.getInstance().refresh((byte)2, false);
                        }
                     } else {
                        unit.setPart(5, (short)-1, (short)-1);
                     }

                     unit.setPart(9, (short)-1, (short)-1);
                     unit.setPart(10, (short)-1, (short)-1);
                     unit.weaponType = -1;
                  }

                  unit.setState((byte)0, unit.stance, (byte)1);
               }
            }

            // When none of the listed panels is open, the cursor is rebuilt whatever unit
            // changed. Otherwise it is rebuilt only when the changed unit is the hero.
            if (!Controller.getInstance().isOpen(10) && !Controller.getInstance().isOpen(36) && !Controller.getInstance().isOpen(37)
                  && !Controller.getInstance().isOpen(38) && !Controller.getInstance().isOpen(-70) && !Controller.getInstance().isOpen(39)
                  && !Controller.getInstance().isOpen(10)) {
               // Whether panel -7 is open or not, the rebuild is the same: only an existing cursor
               // is replaced, by a copy of cursorOwner cast to Unit or, failing that, of the hero.
               if (Controller.getInstance().isOpen(-7)) {
                  if (World.getInstance().cursor != null) {
                     if (World.getInstance().cursorOwner != null) {
                        World.getInstance().cursor = ((Unit)World.getInstance().cursorOwner).copy();
                     } else {
                        World.getInstance().cursor = Hero.hero.copy();
                     }

                     // The fresh copy is put in state 0 with Layout.defaultMode cast to a byte.
                     World.getInstance().cursor.setState((byte)0, (byte)Layout.defaultMode, (byte)1);
                  }

                  return packetId;
               }

               if (World.getInstance().cursor != null) {
                  if (World.getInstance().cursorOwner != null) {
                     World.getInstance().cursor = ((Unit)World.getInstance().cursorOwner).copy();
                  } else {
                     World.getInstance().cursor = Hero.hero.copy();
                  }

                  World.getInstance().cursor.setState((byte)0, (byte)Layout.defaultMode, (byte)1);
               }

               return packetId;
            }

            // With one of the listed panels open, only a change to the hero's own unit rebuilds
            // the cursor.
            if (id == Hero.hero.id && World.getInstance().cursor != null) {
               if (World.getInstance().cursorOwner != null) {
                  World.getInstance().cursor = ((Unit)World.getInstance().cursorOwner).copy();
               } else {
                  World.getInstance().cursor = Hero.hero.copy();
               }

               World.getInstance().cursor.setState((byte)0, (byte)Layout.defaultMode, (byte)1);
            }

            return packetId;
         }
         case 7681: {
            // The channel byte indexes both Config.channelColors and Config.channelNames.
            byte channel = stream.readByte();
            int color = Config.channelColors[channel];
            String sender = stream.readUTF();
            String senderLabel = sender;
            // A sender containing either checked substring gets a fixed prefix in senderLabel
            // only. The raw sender is still used for the hero comparison and passed to addChat.
            if (sender.indexOf("GM") != -1 || sender.indexOf("gm") != -1) {
               senderLabel = "#F26 " + sender;
            }

            String receiver = "";
            // Only channel 0 carries a receiver name on the wire, so the message text is read at a
            // different offset for that channel.
            if (channel == 0) {
               receiver = stream.readUTF();
               if (receiver.indexOf("GM") != -1 || receiver.indexOf("gm") != -1) {
                  receiver = "#F26 " + receiver;
               }
            }

            String message = stream.readUTF();
            StringBuffer buffer = new StringBuffer();
            switch (channel) {
            case 0:
               buffer.append(this.strings.get(28));
               buffer.append(Config.channelNames[channel]);
               buffer.append(this.strings.get(29));
               // When the hero is the sender, the line names the receiver with fragments 30 and
               // 31. Otherwise it names the sender label with fragment 32.
               if (sender.equals(Hero.hero.name)) {
                  buffer.append(this.strings.get(30));
                  buffer.append(receiver);
                  buffer.append(this.strings.get(31));
                  buffer.append(message);
               } else {
                  buffer.append(senderLabel);
                  buffer.append(this.strings.get(32));
                  buffer.append(message);
               }

               Controller.getInstance().clearChat();
               break;
            case 1:
               // Channel 1 is dropped after all its fields are read when Session.hasWeapon is
               // false. Otherwise it falls through to the shared format of channels 2, 3, 4 and
               // 10.
               if (!Session.hasWeapon) {
                  return 7681;
               }
            case 2:
            case 3:
            case 4:
            case 10:
               buffer.append(this.strings.get(28));
               buffer.append(Config.channelNames[channel]);
               buffer.append(this.strings.get(29));
               buffer.append(senderLabel);
               // A single separator character sits between the sender label and the message.
               buffer.append("\uff1a");
               buffer.append(message);
               Controller.getInstance().clearChat();
               break;
            case 5:
               // Channels 5 and 12 go only to the chat box as the bare message and return before
               // addChat.
               buffer.append(message);
               ChatBox.getInstance().addLine(buffer.toString());
               ChatBox.getInstance().show(message);
               return 7681;
            case 12:
               buffer.append(message);
               ChatBox.getInstance().addLine(buffer.toString());
               ChatBox.getInstance().show(message);
               return 7681;
            default:
               buffer.append(this.strings.get(28));
               buffer.append(Config.channelNames[channel]);
               buffer.append(this.strings.get(29));
               buffer.append(senderLabel);
               buffer.append("\uff1a");
               buffer.append(message);
               Controller.getInstance().clearChat();
               // Unlisted channels are formatted like channel 2 and are also shown in the chat box
               // before being added to the chat log.
               ChatBox.getInstance().show(buffer.toString());
            }

            // The receiver passed here carries the prefix when it matched, while the sender is
            // passed without it.
            Controller.getInstance().addChat(buffer.toString(), color, channel, sender, receiver, 0);
            return packetId;
         }
         case 10753:
            Client.version = PacketProcessor.getInstance().version;
            // Screens 1 and 6 are opened only when no dialog is showing. Screen 2 is then set in
            // every case.
            if (World.getInstance().dialog == null) {
               ScreenManager.getInstance().open(1);
               ScreenManager.getInstance().setScreen((byte)6);
            }

            ScreenManager.getInstance().setScreen((byte)2);
            ScreenManager.getInstance().refresh();
            Game.getInstance().waiting = false;
            Game.getInstance().loaded = true;
            // Each of the four Session equipment booleans is passed as 1 or 0.
            Display.getInstance().setFlags(Session.hasWeapon ? 1 : 0, Session.hasArmor ? 1 : 0, Session.hasShield ? 1 : 0, Session.hasBoots ? 1 : 0);
            return packetId;
         case 10754:
            // Bit 0 of the pending flags is set before anything else in this message.
            Config.pendingFlags |= 1;
            // Overlay, selection and controller cleanup runs only in mode 1, which 1029 sets.
            if (Config.mode == 1) {
               Overlay.getInstance().removeEffect(3);
               Overlay.getInstance().removeEffect(4);
               Overlay.getInstance().removeEffect(7);
               Overlay.getInstance().removeEffect(5);
               Overlay.getInstance().removeEffect(6);
               Effects.getInstance().clearSelection();
            }

            World.getInstance().pendingTarget = null;
            if (Config.mode == 1) {
               Controller.getInstance().reset();
            }

            // Progress reaches 80 before the world is read. enterMap must follow readWorld.
            Loading.getInstance().setPercent(80);
            PacketProcessor.getInstance().readWorld(stream);
            PacketProcessor.getInstance().enterMap();
            // Runs after the map is entered. State 3 is started only when Session.allowChat is
            // false.
            Controller.getInstance().setProgress(0, 100, 3);
            if (!Session.allowChat) {
               Controller.getInstance().startState((short)3);
            }

            return packetId;
         case 10755:
            // Unit data is parsed by PacketProcessor. Shared body and weapon views are then
            // refreshed with false, meaning not for the hero.
            PacketProcessor.getInstance().readUnit(stream, false);
            if (Config.sharedBodies) {
               Battle.getInstance().refresh((byte)1, false);
            }

            if (Config.sharedWeapons) {
               Battle.getInstance().refresh((byte)2, false);
            }

            return packetId;
         case 10758: {
            // All six integers are read before the kind is checked. Only units use the hp and mp
            // values; bubbles and buildings are just hidden.
            byte kind = stream.readByte();
            int id = stream.readInt();
            int hp = stream.readInt();
            int maxHp = stream.readInt();
            int mp = stream.readInt();
            int maxMp = stream.readInt();
            if (kind == 2) {
               if (World.getInstance().units != null) {
                  Controller.getInstance().updateHp((Unit)World.getInstance().units.get(new Integer(id)), hp, maxHp);
                  Controller.getInstance().updateMp((Unit)World.getInstance().units.get(new Integer(id)), mp, maxMp);
                  Controller.getInstance().hide((Unit)World.getInstance().units.get(new Integer(id)));
               }

               return packetId;
            }

            if (kind == 3) {
               if (World.getInstance().bubbles != null) {
                  Controller.getInstance().hide((Bubble)World.getInstance().bubbles.get(new Integer(id)));
               }

               return packetId;
            }

            if (kind == 1 && World.getInstance().buildings != null) {
               Building building = (Building)World.getInstance().buildings.get(new Integer(id));
               if (building != null) {
                  Controller.getInstance().hide(building);
                  return packetId;
               }
            }

            return packetId;
         }
         case 10773: {
            // A leading short is discarded. The item count is stored on World and the objects
            // table is created if absent.
            stream.readShort();
            byte count = stream.readByte();
            World.getInstance().count = count;
            if (World.getInstance().objects == null) {
               World.getInstance().objects = new Hashtable();
            }

            for (int i = 0; i < count; i++) {
               short posX = stream.readShort();
               short posY = stream.readShort();
               byte layoutA = stream.readByte();
               byte layoutB = stream.readByte();
               byte layoutC = stream.readByte();
               byte flag = stream.readByte();
               Item item = new Item();
               item.setLayout(layoutA, layoutB, layoutC);
               // The loop index is passed as the first argument, so items are numbered 0 to
               // count-1 in wire order.
               item.setPosition(i, posX, posY, flag);
               Controller.getInstance().addItem(item);
            }

            return packetId;
         }
         case 10775: {
            byte mode = stream.readByte();
            // Mode 0 carries only a name. Mode 1 carries map and spawn data. Any other mode reads
            // nothing more.
            if (mode == 0) {
               String text = stream.readUTF();
               ChatBox.getInstance().setName(text);
            } else if (mode == 1) {
               String mapName = stream.readUTF();
               byte mapType = stream.readByte();
               short startX = stream.readShort();
               short startY = stream.readShort();
               short originX = stream.readShort();
               short originY = stream.readShort();
               GameMap.getInstance().originX = originX;
               GameMap.getInstance().originY = originY;
               GameMap.getInstance().startX = startX;
               GameMap.getInstance().startY = startY;
               GameMap.getInstance().mapType = mapType;
               // Each spawn record is position x, position y, id, name, width, height. The four
               // spawn arrays are replaced to match spawnCount.
               byte spawnCount = stream.readByte();
               GameMap.getInstance().spawnPos = new short[spawnCount][2];
               GameMap.getInstance().spawnSize = new short[spawnCount][2];
               GameMap.getInstance().spawnIds = new short[spawnCount];
               GameMap.getInstance().spawnNames = new String[spawnCount];
               GameMap.getInstance().mapName = mapName;

               for (byte i = 0; i < spawnCount; i++) {
                  short posX = stream.readShort();
                  short posY = stream.readShort();
                  short spawnId = stream.readShort();
                  String spawnName = stream.readUTF();
                  short width = stream.readShort();
                  short height = stream.readShort();
                  GameMap.getInstance().spawnPos[i][0] = posX;
                  GameMap.getInstance().spawnPos[i][1] = posY;
                  GameMap.getInstance().spawnIds[i] = spawnId;
                  GameMap.getInstance().spawnNames[i] = spawnName;
                  GameMap.getInstance().spawnSize[i][0] = width;
                  GameMap.getInstance().spawnSize[i][1] = height;
               }

               GameMap.getInstance().mapLoaded = true;
            }

            // With menu state 1 and a message box in mode 4, screen 7 is opened, and the menu
            // itself is opened only for mode 1.
            if (Controller.getInstance().menuState == 1 && MessageBox.getInstance() != null && MessageBox.getInstance().mode == 4) {
               ScreenManager.getInstance().open(7);
               if (mode == 1) {
                  Controller.getInstance().openMenu();
               }
            }

            // Any mode other than 1, including 0, closes the menu.
            if (mode != 1) {
               Controller.getInstance().closeMenu();
            }

            if (World.getInstance().needMapRefresh) {
               // Finds the spawn whose id equals the current map id. If none matches,
               // selectedSpawnId keeps its previous value.
               for (int i = 0; i < GameMap.getInstance().spawnIds.length; i++) {
                  if (GameMap.getInstance().spawnIds[i] == GameMap.getInstance().currentMapId) {
                     Controller.getInstance().selectedSpawnId = GameMap.getInstance().spawnIds[i];
                     break;
                  }
               }

               ChatBox.getInstance().setVisible(true);
               Display.getInstance().showBanner((byte)3, Controller.getInstance().selectedSpawnId, GameMap.getInstance().mapType, 0);
               // Sends command -91 and sets menu state 1. Clearing needMapRefresh makes this block
               // run once until the flag is set again.
               Controller.getInstance().sendCommand((byte)-91, Commands.code);
               Controller.getInstance().menuState = 1;
               World.getInstance().needMapRefresh = false;
               return packetId;
            }

            return packetId;
         }
         case 10776: {
            short spawnId = stream.readShort();
            String name = stream.readUTF();
            // Only the selected spawn point's name is stored. The input field is then refreshed
            // from the stored name either way.
            if (spawnId == Controller.getInstance().selectedSpawnId) {
               Config.playerName = name;
            }

            // The input field is refreshed only while menu state is 1 and an Input of type -90
            // exists.
            if (Controller.getInstance().menuState == 1 && Input.getInstance() != null && Input.getInstance().type == -90) {
               Input.getInstance().setText(Config.playerName);
            }

            return packetId;
         }
         case 10777: {
            short spawnId = stream.readShort();
            World.getInstance().menuLabels = new Vector(1);
            World.getInstance().menuIds = new Vector(1);
            // The menu lists are reset for every id, but entries are read only when the id matches
            // the selected spawn point. Otherwise the rest of the payload is left unread.
            if (spawnId == Controller.getInstance().selectedSpawnId) {
               short count = stream.readShort();
               if (count > 0) {
                  for (short i = 0; i < count; i++) {
                     int id = stream.readInt();
                     String group = stream.readUTF();
                     String name = stream.readUTF();
                     // One byte between name and position is discarded.
                     stream.readByte();
                     short posX = stream.readShort();
                     short posY = stream.readShort();
                     // Example with name A, group B and position 3,4: A, fragment 28, B, fragment
                     // 29, then "(3,4)".
                     String label = name + this.strings.get(28) + group + this.strings.get(29) + "(" + posX + "," + posY + ")";
                     World.getInstance().menuLabels.addElement(label);
                     World.getInstance().menuIds.addElement(new Integer(id));
                  }
               }
            }

            if (Controller.getInstance().menuState == 1 && ChatBox.getInstance().activeBattle != null && Battle.getInstance().state() == -91) {
               // The menu is shown even when empty. An entry is preselected only when at least one
               // label exists.
               Battle.getInstance().showMenu(World.getInstance().menuLabels, 0, 38);
               if (World.getInstance().menuLabels.size() > 0) {
                  Battle.getInstance().selectMenu(1, 26, 2);
                  return packetId;
               }
            }

            return packetId;
         }
         case 10784: {
            // A leading byte is discarded. The entry coordinates come before the exit coordinates
            // on the wire.
            stream.readByte();
            String exitMap = stream.readUTF();
            short entryX = stream.readShort();
            short entryY = stream.readShort();
            short exitX = stream.readShort();
            short exitY = stream.readShort();
            GameMap.getInstance().exitX = exitX;
            GameMap.getInstance().exitY = exitY;
            GameMap.getInstance().entryX = entryX;
            GameMap.getInstance().entryY = entryY;
            byte exitCount = stream.readByte();
            GameMap.getInstance().exits = new short[exitCount][2];
            GameMap.getInstance().exitIds = new short[exitCount];
            GameMap.getInstance().exitNames = new String[exitCount];
            GameMap.getInstance().exitMap = exitMap;

            for (byte i = 0; i < exitCount; i++) {
               // Exit ids are the 1-based position in the list, and the id byte sent with each
               // exit is discarded. For example, the third exit gets id 3.
               byte exitId = (byte)(i + 1);
               stream.readByte();
               String exitName = stream.readUTF();
               short posX = stream.readShort();
               short posY = stream.readShort();
               GameMap.getInstance().exits[i][0] = posX;
               GameMap.getInstance().exits[i][1] = posY;
               GameMap.getInstance().exitIds[i] = exitId;
               GameMap.getInstance().exitNames[i] = exitName;
            }

            GameMap.getInstance().exitsLoaded = true;
            // Unlike 10775, this opens screen 7 and the menu when menu state is 2.
            if (Controller.getInstance().menuState == 2 && MessageBox.getInstance() != null && MessageBox.getInstance().mode == 4) {
               ScreenManager.getInstance().open(7);
               Controller.getInstance().openMenu();
            }

            return packetId;
         }
         case 10789: {
            byte paused = stream.readByte();
            World.getInstance().paused = paused == 1;
            // Boot.init runs only when the flag turns paused on; a 0 byte just clears the flag.
            if (World.getInstance().paused) {
               Boot.init();
            }

            return packetId;
         }
         case 11545: {
            int id = stream.readInt();
            // Count and values are read before the lookup so the stream stays aligned. Zero values
            // are skipped, unlike 1032.
            byte bubbleCount = stream.readByte();
            byte valueCount = stream.readByte();
            byte[] values = new byte[valueCount];
            stream.readFully(values);
            Bubble bubble = null;
            if (World.getInstance().bubbles != null) {
               bubble = (Bubble)World.getInstance().bubbles.get(new Integer(id));
               if (bubble != null) {
                  bubble.setCount(bubbleCount);

                  for (int i = 0; i < valueCount; i++) {
                     if (values[i] != 0) {
                        bubble.setValue((byte)1, values[i]);
                     }
                  }
               }
            }

            // the trailing state bytes are optional
            try {
               if (bubble != null) {
                  // The two state bytes are read only when the bubble was found. The catch returns
                  // normally when the stream ends early.
                  bubble.setState((byte)7, stream.readByte(), stream.readByte());
               }

               return packetId;
            } catch (Exception ignored) {
               return packetId;
            }
         }
         case 11554:
            // The unit is parsed only when the leading map id equals the current map; otherwise
            // the rest of the payload is left unread. This uses the readUnit form taking a byte,
            // with a value from ScreenManager, unlike the boolean form in 10755.
            if (stream.readShort() == GameMap.getInstance().currentMapId) {
               short value = ScreenManager.getInstance().getValue((short)1);
               PacketProcessor.getInstance().readUnit(stream, (byte)value);
            }

            return packetId;
         case 11555:
            if (stream.readShort() == GameMap.getInstance().currentMapId) {
               // The bubble table is created with capacity 1 if absent, before readBubble runs.
               if (World.getInstance().bubbles == null) {
                  World.getInstance().bubbles = new Hashtable(1);
               }

               PacketProcessor.getInstance().readBubble(stream, false);
            }

            return packetId;
         case 11556: {
            int id = stream.readInt();
            byte kind = stream.readByte();
            byte level = stream.readByte();
            if (World.getInstance().bubbles != null) {
               Bubble bubble = (Bubble)World.getInstance().bubbles.get(new Integer(id));
               if (bubble != null) {
                  // Kind and level are replaced and then setValue(3, 1) runs on the found bubble.
                  bubble.kind = kind;
                  bubble.level = level;
                  bubble.setValue((byte)3, (byte)1);
                  return packetId;
               }
            }

            return packetId;
         }
         case 15361:
            // A 0 byte stops state 4 and clears lastActive. Any other value restarts state 4.
            if (stream.readByte() == 0) {
               World.getInstance().lastActive = 0;
               Controller.getInstance().stopState((short)4);
               return packetId;
            }

            // The cast keeps only the low 32 bits of the millisecond clock, so the stored value
            // can wrap and be negative.
            World.getInstance().lastActive = (int)System.currentTimeMillis();
            Controller.getInstance().startState((short)4);
            return packetId;
         case 15362: {
            String sender = stream.readUTF();
            String senderLabel = sender;
            if (sender.indexOf("GM") != -1 || sender.indexOf("gm") != -1) {
               senderLabel = "#F26 " + sender;
            }

            // The two coordinates are stored on World before the message text is read.
            World.getInstance().bubbleX = stream.readInt();
            World.getInstance().bubbleY = stream.readInt();
            String message = stream.readUTF();
            Controller.getInstance().clearChat();
            // Always logged on channel 11 with that channel's colour, as label, an ASCII colon,
            // then message.
            Controller.getInstance().addChat(senderLabel + ":" + message, Config.channelColors[11], (byte)11, sender, "", 0);
            return packetId;
         }
         case 15363:
            // Only bubbleX is updated. Screens 3 and 9 are opened only during an active battle,
            // and screen 9 is set in every case.
            World.getInstance().bubbleX = stream.readInt();
            if (ChatBox.getInstance().activeBattle != null) {
               ScreenManager.getInstance().open(3);
               ScreenManager.getInstance().open(9);
            }

            ScreenManager.getInstance().setScreen((byte)9);
            return packetId;
         default:
            // Unknown ids read nothing and return unchanged.
            return packetId;
         }
      } catch (Exception e) {
         // Any exception, whether end of stream, cast, null or index failure, is printed and the
         // id is returned. State written before the failure is kept.
         e.printStackTrace();
         return packetId;
      }
   }
}
