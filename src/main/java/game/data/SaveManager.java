/*
 * Keeps the header for the three save slots (hero level, map name, play seconds) in memory and
 * writes it to one store, while each slot's game state goes to its own store named rmsName plus
 * the slot number. saveSlot writes heroes, counters, tasks and then loose settings, and loadSlot
 * reads them back in the same order through matching read helpers, so a change on one side must be
 * mirrored on the other. currentSlot links the two: the play time stored by a save is added onto
 * the time of the slot last loaded or saved, and 3 means no slot yet. The helpers stop quietly on
 * IOException.
 */
package game.data;

import java.io.IOException;

import battle2.BattleHud;
import battle2.BattleManager;
import game2.GameMain;
import quest.Task;
import quest.TaskList;

/**
 * 存档管理：读写存档槽位的头信息（等级、名称、游戏时间）以及各槽位的角色数据。
 */
public final class SaveManager {

    /**
     * Indexed by slot 0 to 2; a level of 0 shows as an empty slot in getLevels.
     */
    private int[] levels = new int[] { 0, 0, 0 };
    private String[] names = new String[] { "", "", "" };
    /**
     * Play seconds per slot. Index 3 holds time for currentSlot 3, the state before any slot is
     * loaded or saved, and it is never written to the header store.
     */
    private int[] playTimes = new int[4];
    public int currentSlot;
    private GameMain game;

    public SaveManager(GameMain g) {
        this.game = g;
        // The header is read first, and currentSlot is then set to 3, the no-slot value.
        loadHeader();
        this.currentSlot = 3;
    }

    private void loadHeader() {
        KGame.SaveStream stream = new KGame.SaveStream();
        // If the header store cannot be opened, the arrays keep their initial zeros and empty
        // names.
        if (!stream.open(GameMain.headerStoreName, 1))
            return;
        int i;
        try {
            for (i = 0; i < this.levels.length; i++)
                this.levels[i] = stream.readInt();
            for (i = 0; i < this.names.length; i++)
                this.names[i] = stream.readString();
            for (i = 0; i < 3; i++)
                this.playTimes[i] = stream.readInt();
            stream.close();
        } catch (IOException e) {
            // A read error keeps the values read so far and leaves the rest at their defaults.
            return;
        }
    }

    public final String getSlotName(int i) {
        return this.names[i];
    }

    public final String[] getLevels() {
        // Example: level 12 gives "12级".
        String[] lvs = new String[this.levels.length];
        for (int i = 0; i < lvs.length; i++)
            if (this.levels[i] != 0)
                lvs[i] = "" + String.valueOf(this.levels[i]) + "级";
            else
                lvs[i] = "";
        return lvs;
    }

    public final String[] getPlayTimes() {
        // The result has 4 entries, but only the first 3 are filled, so index 3 stays null.
        String[] times = new String[this.playTimes.length];
        for (int i = 0; i < 3; i++)
            if (this.playTimes[i] != 0) {
                // Example: 3725 seconds gives h = 1 and m = 2, shown as "1时2分". Leftover seconds
                // are truncated, not rounded.
                int h = this.playTimes[i] / 60 / 60;
                int m = this.playTimes[i] / 60 % 60;
                times[i] = String.valueOf(h) + "时" + m + "分";
            } else {
                times[i] = "";
            }
        return times;
    }

    public final String[] getSlotNames() {
        // Returns the internal array, so changes made by the caller alter the names saved later.
        return this.names;
    }

    /**
     * Each non-null role writes 15 ints, 5 equipped IDs, and then its skill set size and IDs. Null
     * roles are skipped, so readHeroes refills the roles from index 0. The field order must match
     * readHeroes exactly.
     */
    private void writeHeroes(KGame.SaveStream dout) {
        try {
            for (int i = 0; i < game.roles.length; i++) {
                if (game.roles[i] == null)
                    continue;
                dout.writeInt(game.roles[i].getRoleId());
                dout.writeInt(game.roles[i].getEnergy());
                dout.writeInt(game.roles[i].getMaxHp());
                dout.writeInt(game.roles[i].getMaxMp());
                dout.writeInt(game.roles[i].getEnergyRemainder());
                dout.writeInt(game.roles[i].getHp());
                dout.writeInt(game.roles[i].getMp());
                dout.writeInt(game.roles[i].getExp());
                dout.writeInt(game.roles[i].getAttack());
                dout.writeInt(game.roles[i].getDefenseValue());
                dout.writeInt(game.roles[i].getAgility());
                dout.writeInt(game.roles[i].getStrength());
                dout.writeInt(game.roles[i].getLuck());
                dout.writeInt(game.roles[i].getFocus());
                dout.writeInt(game.roles[i].getSpecialUses());
                for (int j = 0; j < 5; j++)
                    dout.writeInt(game.roles[i].getEquippedIds()[j]);
                int size = game.roles[i].getSkillSet().size();
                dout.writeInt(size);
                for (int j = 0; j < size; j++) {
                    dout.writeInt(game.roles[i].getSkillSet().getKeys()[j]);
                }
            }
            // 角色列表结束标记
            dout.writeInt(-222222);
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Old roles release their renderers before the array is replaced by a new one of length 3.
     * Each role is created from its stored ID and given its slot index, then its fields are
     * overwritten in writeHeroes order, with the stored energy going to setLevelIndex.
     */
    private void readHeroes(KGame.SaveStream din) {
        try {
            for (int i = 0; i < game.roles.length; i++) {
                if (game.roles[i] != null) {
                    game.roles[i].clearRenderer();
                }
            }
            game.roles = new BattleRole[3];
            int rid;
            // The role ID is read inside the condition, so the -222222 marker ends the loop. The i
            // < length test comes first, so after three roles no further int is read here.
            for (int i = 0; i < game.roles.length && (rid = din.readInt()) != -222222; i++) {
                game.roles[i] = new BattleRole();
                game.roles[i].loadRoleData(rid);
                game.roles[i].setSlot(i);
                game.roles[i].setLevelIndex(din.readInt());
                game.roles[i].setMaxHp(din.readInt());
                game.roles[i].setMaxMp(din.readInt());
                game.roles[i].setEnergyRemainder(din.readInt());
                game.roles[i].setHp(din.readInt());
                game.roles[i].setMp(din.readInt());
                game.roles[i].setExp(din.readInt());
                game.roles[i].setAttack(din.readInt());
                game.roles[i].setDefense(din.readInt());
                game.roles[i].setAgility(din.readInt());
                game.roles[i].setStrength(din.readInt());
                game.roles[i].setLuck(din.readInt());
                game.roles[i].setFocus(din.readInt());
                game.roles[i].setSpecialUses(din.readInt());
                for (int j = 0; j < 5; j++) {
                    game.roles[i].setEquipSlot(j, din.readInt());
                }
                int size = din.readInt();
                for (int j = 0; j < size; j++) {
                    game.roles[i].getSkillSet().add(din.readInt());
                }
                // With three roles, the loop exits on the length test without reading the marker,
                // so the marker is consumed here after the third role.
                if (i == 2)
                    din.readInt();
            }
        } catch (IOException e) {
            return;
        }
    }

    public final void saveSlot(int slot) {
        int i;
        // The header level is taken from the role whose ID equals BattleRole.heroIdA. If none
        // matches, the slot keeps its old level.
        for (i = 0; i < this.game.roles.length; i++) {
            if (this.game.roles[i] != null && this.game.roles[i].getRoleId() == BattleRole.heroIdA) {
                this.levels[slot] = this.game.roles[i].getEnergy();
                break;
            }
        }
        // The slot's label is the current map name.
        this.names[slot] = GameMain.getMapName();
        // Seconds since gameTime, which loadSlot and every save reset.
        int playTime = (int) ((System.currentTimeMillis() - GameMain.gameTime) / 1000L);
        // Time carries over from currentSlot. After loading slot 0 with 3600 seconds and playing
        // 600 more, saving to slot 1 stores 4200.
        this.playTimes[slot] = this.playTimes[this.currentSlot];
        this.playTimes[slot] += playTime;
        GameMain.gameTime = System.currentTimeMillis();
        // When no slot was in use yet, index 3 keeps this session's seconds.
        if (this.currentSlot == 3)
            this.playTimes[this.currentSlot] = playTime;
        this.currentSlot = slot;
        KGame.SaveStream save = new KGame.SaveStream();
        // The header store is deleted and recreated whole. A failure while writing it is ignored,
        // and the slot data is still written.
        KGame.SaveStream.delete(GameMain.headerStoreName);
        save.open(GameMain.headerStoreName, 6);
        try {
            for (i = 0; i < this.levels.length; i++)
                save.writeInt(this.levels[i]);
            for (i = 0; i < this.names.length; i++)
                save.writeString(this.names[i]);
            for (i = 0; i < 3; i++)
                save.writeInt(this.playTimes[i]);
            save.close();
        } catch (IOException e) {
        }

        KGame.SaveStream dos = new KGame.SaveStream();
        // Slot data lives under rmsName followed by the slot number, e.g. slot 2 uses rmsName +
        // "2".
        String storeName = new StringBuffer().append(GameMain.rmsName).append(slot).toString();
        KGame.SaveStream.delete(storeName);
        dos.open(storeName, 6);
        try {
            // The write order is heroes, counters, tasks, music, volume, four HUD paths, then
            // roleSaveName. loadSlot reads the fields back in exactly this order.
            writeHeroes(dos);
            writeCounters(dos);
            writeTasks(dos);
            dos.writeString(GameMain.getCurrentMusic());
            dos.writeInt(GameMain.volume);
            dos.writeString(BattleHud.frameImagePath);
            dos.writeString(BattleHud.bgImagePath);
            dos.writeString(BattleHud.effectSpritePath);
            dos.writeString(BattleHud.effectImagePath);
            dos.writeString(GameMain.roleSaveName);
            dos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void writeTasks(KGame.SaveStream dos) {
        try {
            TaskList tasks = GameMain.taskManager;
            // The count goes first so readTasks knows how many records follow, and each record
            // ends with its aim array as a length followed by the values.
            int taskCount = tasks.taskCount();
            dos.writeInt(taskCount);
            for (int i = 0; i < taskCount; i++) {
                Task task = tasks.getTasks()[i];
                dos.writeInt(task.getTaskId());
                dos.writeString(task.getTitle());
                dos.writeString(task.getNpcName());
                dos.writeString(task.getObjective());
                dos.writeString(task.getDescription());
                dos.writeString(task.getNeedText());
                dos.writeInt(task.getNeedId());
                dos.writeInt(task.getNeedType());
                // readTasks reads these two ints back as id + type * 100, so id 5 with
                // type 3 becomes 305.
                dos.writeInt(task.getNeedCount());
                dos.writeString(task.getRewardText());
                dos.writeInt(task.getAim().length);
                for (int j = 0; j < task.getAim().length; j++) {
                    dos.writeInt(task.getAim()[j]);
                }
            }
        } catch (IOException e) {
            return;
        }
    }

    /**
     * The layout is BattleRole.gold, battleState, then three lists, each a length followed by
     * (id, count) pairs: equipStore, the sorted itemStore entries, and the plain itemStore
     * entries.
     */
    private static void writeCounters(KGame.SaveStream dos) {
        try {
            dos.writeInt(BattleRole.gold);
            dos.writeInt(BattleManager.phase);
            Histogram itemStore = GameMain.itemStore;
            ItemBag equipStore = GameMain.equipStore;
            int size = equipStore.size();
            dos.writeInt(size);
            for (int j = 0; j < size; j++) {
                dos.writeInt(equipStore.getIds()[j]);
                dos.writeInt(equipStore.getCounts()[j]);
            }
            size = itemStore.sortedKeyCount();
            dos.writeInt(size);
            for (int j = 0; j < size; j++) {
                dos.writeInt(itemStore.getSortedKeys()[j]);
                dos.writeInt(itemStore.getSortedCounts()[j]);
            }
            size = itemStore.keyCount();
            dos.writeInt(size);
            for (int j = 0; j < size; j++) {
                dos.writeInt(itemStore.getKeys()[j]);
                dos.writeInt(itemStore.getCounts()[j]);
            }
        } catch (IOException e) {
            return;
        }
    }

    public final void loadSlot(int slot) {
        // gameTime and currentSlot are set before the open, so a failed open still restarts the
        // play timer and switches currentSlot to this slot.
        GameMain.gameTime = System.currentTimeMillis();
        this.currentSlot = slot;
        KGame.SaveStream din = new KGame.SaveStream();

        String storeName = new StringBuffer().append(GameMain.rmsName).append(String.valueOf(slot)).toString();
        if (!din.open(storeName, 1)) {
            System.out.println("读取失败");
            return;
        }
        try {
            readHeroes(din);
            readCounters(din);
            readTasks(din);
            // The saved music name is passed straight to playMusic.
            GameMain.playMusic(din.readString());
            int savedVolume = din.readInt();
            // When musicOn is true, the saved volume is restored, and a saved 0 becomes 50.
            // Otherwise the volume is set to 0 and the saved value is ignored.
            if (GameMain.musicOn) {
                if (savedVolume != 0)
                    GameMain.setVolume(savedVolume);
                else
                    GameMain.setVolume(50);
            } else {
                GameMain.volume = 0;
            }
            // The four HUD paths and roleSaveName are assigned only if the direct reads before
            // them succeed; an exception from those reads is printed and the rest of the slot is
            // skipped.
            BattleHud.frameImagePath = din.readString();
            BattleHud.bgImagePath = din.readString();
            BattleHud.effectSpritePath = din.readString();
            BattleHud.effectImagePath = din.readString();
            GameMain.roleSaveName = din.readString();
            din.close();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private void readTasks(KGame.SaveStream din) {
        try {
            TaskList tasks = GameMain.taskManager;
            // The task list is reset before reading, so loading replaces the tasks instead of
            // merging them.
            tasks.reset();
            int taskCount = din.readInt();
            for (int i = 0; i < taskCount; i++) {
                Task task = new Task();
                task.setTaskId(din.readInt());
                task.setTitle(din.readString());
                String npcName = din.readString();
                String objective = din.readString();
                String description = din.readString();
                task.setInfo(npcName, objective, description);

                String needText = din.readString();
                // Java evaluates the left operand first, so the first int read is the ID and the
                // second is the type, matching the writeTasks order.
                int value = din.readInt() + din.readInt() * 100;
                int count = din.readInt();
                String rewardText = din.readString();
                task.setNeed(needText, value, count, rewardText);
                int len = din.readInt();
                int[] aim = new int[len];
                for (int j = 0; j < len; j++) {
                    aim[j] = din.readInt();
                }
                task.setAim(aim);
                tasks.putTask(task);
            }
        } catch (IOException e) {
            return;
        }
    }

    private static void readCounters(KGame.SaveStream din) {
        try {
            BattleRole.gold = din.readInt();
            BattleManager.phase = din.readInt();
            Histogram itemStore = GameMain.itemStore;
            ItemBag equipStore = GameMain.equipStore;
            int length;
            // equipStore is cleared before it is refilled, and equipStore.add sorts each ID into
            // place as it arrives.
            equipStore.clear();
            length = din.readInt();
            for (int i = 0; i < length; i++) {
                // Arguments are evaluated left to right, so each ID is read before its count.
                equipStore.add(din.readInt(), din.readInt());
            }
            // itemStore is cleared once, and both lists go into it: the sorted pairs through
            // addSorted, then the plain pairs through add.
            itemStore.clear();
            length = din.readInt();
            for (int i = 0; i < length; i++) {
                itemStore.addSorted(din.readInt(), din.readInt());
            }
            length = din.readInt();
            for (int i = 0; i < length; i++) {
                itemStore.add(din.readInt(), din.readInt());
            }
        } catch (IOException e) {
            return;
        }
    }
}
