/*
 * Runs the command menu for one acting BattleRole during a battle. enter builds a five-entry main
 * menu, update polls keys, paint draws, and onAction receives the callbacks of the MenuScreen
 * objects this class listens to. An int state picks the screen (1 main menu, 2 attack target, 3
 * skill list and targets, 4 item list and targets, 5 point exchange, 6 the noteMenu), and update,
 * paint and onAction each branch on it. Sub-screens keep the main menu in previousMenu so cancel
 * can restore it, while targets, index and the selectX/selectY cursor arrays carry the current
 * selection between those three methods. A confirmed command pushes its targets to BattleManager,
 * records the action on the role and calls reset, which drops role and targets, so load and then
 * enter must run before the menu is used.
 */
package battle2;

import KGame.Graphics;
import KGame.Image;
import KGame.ResourceLoader;
import KGame.Sprite;
import KGame.GameCanvas;

import game.data.BattleRole;
import game.data.PhysicRecord;
import game.data.StageScene;

import java.util.Vector;

import game2.GameMain;
import game2.TextUtil;

import app.menu.InfoPanel;
import app.menu.MenuScreen;

import ui.Animator;
import ui.CommandListener;
import ui.ImageWidget;
import ui.Widget;
import ui.WidgetPanel;

public final class BattleMenu implements CommandListener {
   /**
    * Item ids listed as rows of the exchange screen, in row order. itemAllocations and the counts
    * built in openExchange are indexed in step with this array, and a confirmed exchange adds each
    * row's allocation to the store under the id at the same position.
    */
   private int[] itemIds = new int[]{9, 10, 11, 12, 13};
   /**
    * Per-row count chosen on the exchange screen, kept between 0 and 9 by the wrap rules in
    * onAction. A new array is made by every openExchange call, so earlier choices are dropped.
    */
   private int[] itemAllocations;
   /**
    * Points committed on the exchange screen. It is lowered and raised together with
    * remainingPoints, and both are reset in openExchange.
    */
   private int spentPoints;
   private int remainingPoints;
   /**
    * The list or grid that currently takes keys and is drawn. It is null after reset, and also in
    * state 1 after the attack entry found no living enemy.
    */
   MenuScreen currentMenu;
   /**
    * The main menu kept aside while a sub-screen replaces currentMenu, so the cancel paths in
    * update can put it back.
    */
   MenuScreen previousMenu;
   /**
    * Message or yes/no dialog laid over a list. In states 3 and 5 it takes key input before the
    * list while it is not null.
    */
   MenuScreen popupMenu;
   /**
    * Text panel at the top. Setting it to null makes paint rebuild the entry-4 header in state 1
    * from fresh role data.
    */
   InfoPanel headerPanel;
   InfoPanel footerPanel;
   /**
    * Cursor image drawn above each selected unit at the selectX/selectY positions.
    */
   Image arrowImage = Image.load("/fightUI/zhandoujiantou.png");
   private static Image selectBg;//选择后背景
   private static Sprite specialSprite;
   /**
    * In states 3 and 4, true means the target-selection phase and false the list. It also chooses
    * the backdrop clip height in paint. placeCursor always sets it to true.
    */
   private boolean isShow;
   /**
    * Set only when main entry 4 jumps straight into single-target selection with the role's
    * special skill. Cancel then returns to state 1, because no skill list was built to go back to.
    */
   private boolean directSkill;
   /**
    * Holds the last highlighted skill or item id in states 3 and 4, so navigation callbacks for
    * the same id skip rebuilding the panels. In state 5 it holds the highlighted row index
    * instead, which itemAllocations is indexed by.
    */
   private int lastSelected;
   /**
    * Cursor positions, one entry per selected unit. placeCursor and setTargets rebuild them, and
    * paint nudges selectY to make the cursor bob.
    */
   private int[] selectX;
   private int[] selectY;
   /**
    * Counts paint calls. It drives the cursor bob through the modulo tests in paint.
    */
   private int frameCount;
   private int textX;
   private int textY;
   /**
    * In state 1 it is the highlighted main entry, because onAction stores param there. In states 2
    * to 4 it is the position in the hero or enemy array that stepping wraps around.
    */
   private int index;
   BattleRole role;
   private int skillId;
   private int itemId;
   /**
    * Screen selector: 1 main menu, 2 attack target, 3 skills, 4 items, 5 exchange, 6 noteMenu.
    */
   private int state;
   BattleManager manager;
   /**
    * Current selection as BattleUnit entries. setTarget and setTargets replace its contents. reset
    * sets it to null and enter recreates it.
    */
   Vector targets;
   //当前显示的左右箭头
   Image arrowLeft;
   /**
    * arrowLeft and arrowRight point at either the Normal or the Pressed image below. onAction
    * swaps in the pressed one when a count changes, and update and openExchange restore the plain
    * one.
    */
   Image arrowRight;
   Image arrowLeftNormal = Image.load("/menu/left1.png");
   Image arrowLeftPressed = Image.load("/menu/left2.png");
   Image arrowRightNormal = Image.load("/menu/right1.png");
   Image arrowRightPressed = Image.load("/menu/right2.png");
   /**
    * Copied from the role in enter and never cleared by reset, so it keeps the last acting role's
    * id.
    */
   public int roleId;

   /**
    * textX and textY give the top-left point for every name and description line drawn by paint
    * and placed into panels.
    */
   public BattleMenu(BattleManager manager) {
      this.manager = manager;
      this.textX = 2;
      this.textY = 2;
   }

   /**
    * Must run before enter, which reads the static specialSprite. When loadBytes returns null, both
    * byte arrays stay null and the Sprite is built from the paths alone.
    */
   public static void load() {
      selectBg = Image.load("/fightUI/xuanxiang.png");
      // Index 0 and index 1 of paths are passed to Sprite in the same order as index 0 and index 1
      // of sources.
      String[] paths = new String[]{"/fightUI/nu.sprite", "/fightUI/nu.png"};
      byte[][] sources = new byte[2][];
      byte[][] loaded;
      if((loaded = ResourceLoader.loadBytes(paths)) != null) {
         sources = loaded;
      }

      specialSprite = new Sprite(paths[0], paths[1], sources[0], sources[1]);
   }

   /**
    * @param battleRole 角色
    */
   public final void enter(BattleRole battleRole) {
      // Each entry starts with main entry 0 highlighted, matching the widget made current below.
      this.index = 0;
      this.isShow = true;
      this.role = battleRole;
      // Puts a single cursor above the acting role and sets isShow, which paint in state 1 uses to
      // draw the arrow over the role.
      this.placeCursor(this.role);
      this.roleId = battleRole.getRoleId();
      this.currentMenu = new MenuScreen();//初始化列表
      WidgetPanel panel = this.currentMenu;
      boolean hasSpecial = battleRole.hasSpecialUses();
      // One Animator is shared by the four widgets with ids 0 to 3, so they draw from the same
      // animation state. The special widget gets its own Animator.
      Animator frameAnimator;
      (frameAnimator = new Animator()).setFill(-2011, 0, 0, 16, 16);
      frameAnimator.setAltColor(-10619905);
      frameAnimator.setState(0);
      // Horizontal anchor for the widget cluster: half the screen width less 7. The other widgets
      // are placed by fixed pixel offsets from it.
      int x = GameCanvas.getScreenWidth() / 2 - 7;
      ImageWidget center;
      (center = new ImageWidget()).setAnimator(frameAnimator);
      center.setId(0);
      center.setPosition(x, 226);
      panel.addChild(center);
      ImageWidget left;
      (left = new ImageWidget()).setAnimator(frameAnimator);
      left.setId(1);
      left.setPosition(x - 16, 224);
      panel.addChild(left);
      ImageWidget right;
      (right = new ImageWidget()).setAnimator(frameAnimator);
      right.setId(2);
      right.setPosition(x + 16, 226);
      panel.addChild(right);
      ImageWidget top;
      (top = new ImageWidget()).setAnimator(frameAnimator);
      top.setId(3);
      top.setPosition(x - 1, 208);
      panel.addChild(top);
      // The special entry, id 4, shows a sprite from specialSprite. This is why load must have run
      // first.
      ImageWidget special = new ImageWidget();
      Animator specialAnimator;
      (specialAnimator = new Animator()).setSprite(specialSprite);
      // The frame pair shows whether the role still has special uses. Frames 0 and 1 are used when
      // it does, and frames 3 and 2 when it does not.
      if(hasSpecial) {
         specialAnimator.setFrameA(0);
         specialAnimator.setFrameB(1);
      } else {
         specialAnimator.setFrameA(3);
         specialAnimator.setFrameB(2);
      }

      specialAnimator.setState(3);
      special.setAnimator(specialAnimator);
      special.setId(4);
      special.setPosition(x + 7, 201);
      panel.addChild(special);
      // Each widget gets four neighbours drawn from the other entries, so directional keys can
      // move the highlight across all five entries.
      center.setNeighbors(top, special, left, right);
      left.setNeighbors(top, special, right, center);
      right.setNeighbors(top, special, center, left);
      top.setNeighbors(special, center, left, right);
      special.setNeighbors(center, top, left, right);
      // The center widget, id 0, starts highlighted, in agreement with index being 0.
      panel.setCurrent(center);

      // Routes MenuScreen callbacks to onAction. onAction in state 1 branches on param values 0 to
      // 4, the same range as the widget ids set here.
      this.currentMenu.setListener(this);
      // A new Vector is needed because reset sets targets to null after every confirmed command.
      this.targets = new Vector();
      this.state = 1;//进入到战斗菜单状态
      this.manager.setShowHud(true);//显示战斗菜单
   }

   /**
    * Single-target selection: targets holds only this unit, and the cursor moves to it.
    */
   private void setTarget(BattleUnit unit) {
      this.targets.removeAllElements();
      this.targets.addElement(unit);
      this.placeCursor(unit);
   }

   /**
    * Replaces the selection with the array's units in order and builds one cursor per unit. Unlike
    * setTarget it does not call placeCursor, so isShow is left as it was.
    */
   private void setTargets(BattleUnit[] targets) {
      this.targets.removeAllElements();

      for(int i = 0; i < targets.length; ++i) {
         this.targets.addElement(targets[i]);
      }
      // The cursor arrays are rebuilt with one entry per target, so paintDetail and paintSkill can
      // index them in step with targets.
      this.selectX = new int[targets.length];
      this.selectY = new int[targets.length];
      for(int i = 0; i < targets.length; ++i) {
         this.selectX[i] = targets[i].getX() - 6;
         this.selectY[i] = targets[i].getY() - targets[i].getFrameHeight() - 14;
      }
   }

   /**
    * Returns a new array on each call. paintSkill calls it several times per loop pass, so each of
    * those calls copies the Vector again.
    */
   private BattleUnit[] getTargets() {
      BattleUnit[] array = new BattleUnit[this.targets.size()];
      this.targets.copyInto(array);
      return array;
   }

   /**
    * Returns the first entry, so targets must not be empty.
    */
   private BattleUnit getTarget() {
      return (BattleUnit)this.targets.elementAt(0);
   }

   /**
    * Polls keys for the current state. Most branches end by calling reset after a confirm, or by
    * restoring previousMenu and state 1 after a cancel.
    */
   public final void update() {
      switch(this.state) {
      case 1: //当前为战斗菜单主界面 按Select键确定选择一个子菜单
         if(this.currentMenu != null) {
            this.currentMenu.handleKeys();// 方向键上下移动 按Select键确定选择
            return;
         }
         break;
      case 2: //敌方单体目标选择
         // Stepping wraps at both ends and does not skip units with 0 hp. Example: with 3 enemies,
         // going back from index 0 gives index 2.
         if(GameCanvas.isKeyPressed(8200)) {
            this.index--;
            if(this.index < 0) {
               this.index = this.manager.enemies.length - 1;
            }

            this.setTarget(this.manager.enemies[this.index]);
         } else if(GameCanvas.isKeyPressed(16896)) {
            ++this.index;
            if(this.index >= this.manager.enemies.length) {
               this.index = 0;
            }

            this.setTarget(this.manager.enemies[this.index]);
         } else if(GameCanvas.isKeyPressed(131136) || GameCanvas.isKeyPressed(262144)) {
            this.role.addAction(1);
            this.manager.pushTargets(this.getTarget());
            this.reset();
         }

         // Cancel is checked after the step and confirm keys. It restores the main menu and moves
         // the cursor back above the role.
         if(GameCanvas.isKeyPressed(524288)) {//Clear Key
            this.currentMenu = this.previousMenu;
            this.headerPanel = null;
            this.placeCursor(this.role);
            this.state = 1;//战斗菜单界面
            this.manager.setShowHud(true);
            return;
         }
         break;
      // isShow splits skill handling. When it is true a skill is already chosen and targets are
      // being picked; when it is false the skill list or its popup takes the keys.
      case 3://技能
         if(this.isShow) {
            //目标数量 1-单个、2-两个、其他-全体
            int targetNums = StageScene.lookupTargetCount(this.skillId);
            switch(StageScene.lookupTargetSide(this.skillId)) {
            case 1:// 我方技能
               // Counts 1 and 2 allow stepping. Any other count keeps the preset group that
               // onAction built, so confirm is the only key handled.
               if(targetNums == 1) {
                  this.moveSelection(this.manager.heroes);
               } else if(targetNums == 2) {
                  this.moveSelectionPair(this.manager.heroes);
               } else if(GameCanvas.isKeyPressed(131136) || GameCanvas.isKeyPressed(262144)) {
                  this.manager.pushTargets(this.getTargets());//设置多个目标
                  this.role.addAction(2);
                  this.role.addEffect(this.skillId);
                  this.reset();//返回菜单默认状态
               }
               break;
            case 2:// 敌方技能
               if(targetNums == 1) {
                  this.moveSelection(this.manager.enemies);
               } else if(targetNums == 2) {
                  this.moveSelectionPair(this.manager.enemies);
               } else if(GameCanvas.isKeyPressed(131136) || GameCanvas.isKeyPressed(262144)) {
                  this.manager.pushTargets(this.getTargets());//设置多个目标
                  this.role.addAction(2);
                  this.role.addEffect(this.skillId);
                  this.reset();
               }
               break;
            default:
               break;
            }

            // Cancel during target picking goes back to the skill list, with the HUD hidden again.
            // The directSkill path goes to the main menu instead.
            if(GameCanvas.isKeyPressed(524288)) {//CLEAR Key
               if(this.directSkill) {
                  this.isShow = false;
                  this.state = 1;//战斗菜单
                  this.placeCursor(this.role);
                  this.directSkill = false;
                  return;
               }

               this.isShow = false;
               this.manager.setShowHud(false);
               return;
            }
            break;
         }

         // While the message popup is open, for example the not-enough-power message, the list
         // underneath gets no keys.
         if(this.popupMenu != null) {
            this.popupMenu.handleKeys();
            return;
         }

         // Cancel from the skill list returns to the main menu. onAction sets headerPanel and
         // footerPanel for the list, and only headerPanel is cleared here.
         this.currentMenu.handleKeys();
         if(GameCanvas.isKeyPressed(524288)) {
            this.currentMenu = this.previousMenu;
            this.headerPanel = null;
            this.state = 1;
            this.placeCursor(this.role);
            this.manager.setShowHud(true);
            return;
         }
         break;
      // Same two phases as state 3: isShow true means a chosen item is waiting for its target, and
      // false means the item list.
      case 4:
         if(this.isShow) {
            // Type 9 items already target every hero (set in onAction), so only confirm is handled.
            // Other items step through heroes one at a time.
            if(PhysicRecord.getPhysicType(this.itemId) == 9) {
               if(GameCanvas.isKeyPressed(131136) || GameCanvas.isKeyPressed(262144)) {
                  this.manager.pushTargets(this.getTargets());
                  this.role.addAction(6);
                  this.role.addItem(this.itemId);
                  // One unit of the item is removed from the store only when the use is confirmed,
                  // not when it is picked from the list.
                  GameMain.itemStore.subtractSorted(this.itemId, 1);
                  // A class value of 2 turns the skill flag on; any other value turns it off.
                  if(PhysicRecord.getPhysicClass(this.itemId) == 2) {
                     this.manager.setSkipTurn(true);
                  } else {
                     this.manager.setSkipTurn(false);
                  }

                  this.reset();
               }
            } else if(GameCanvas.isKeyPressed(8200)) {
               this.index--;
               if(this.index < 0) {
                  this.index = this.manager.heroes.length - 1;
               }

               this.setTarget(this.manager.heroes[this.index]);
            } else if(GameCanvas.isKeyPressed(16896)) {
               ++this.index;
               if(this.index >= this.manager.heroes.length) {
                  this.index = 0;
               }

               this.setTarget(this.manager.heroes[this.index]);
            } else if(GameCanvas.isKeyPressed(131136) || GameCanvas.isKeyPressed(262144)) {
               this.manager.pushTargets(this.getTarget());
               this.role.addAction(6);
               GameMain.itemStore.subtractSorted(this.itemId, 1);
               this.role.addItem(this.itemId);
               if(PhysicRecord.getPhysicClass(this.itemId) == 2) {
                  this.manager.setSkipTurn(true);
               } else {
                  this.manager.setSkipTurn(false);
               }

               this.reset();
            }

            if(GameCanvas.isKeyPressed(524288)) {//清除
               this.isShow = false;
               this.manager.setShowHud(false);
               return;
            }
            break;
         }

         // Item-list navigation. Cancel here restores the main menu the same way the skill list
         // does.
         this.currentMenu.handleKeys();
         if(GameCanvas.isKeyPressed(524288)) {
            this.currentMenu = this.previousMenu;
            this.headerPanel = null;
            this.state = 1;
            this.placeCursor(this.role);
            this.manager.setShowHud(true);
            return;
         }
         break;
      // Exchange screen. The yes/no or message popup takes the keys while it exists.
      case 5:
         // Without a popup the value list gets the keys. Cancel discards the exchange panels and
         // restores the main menu.
         if(this.popupMenu == null) {
            this.currentMenu.handleKeys();
            if(GameCanvas.isKeyPressed(524288)) {
               this.currentMenu = null;
               this.footerPanel = null;
               this.headerPanel = null;
               this.currentMenu = this.previousMenu;
               this.manager.setShowHud(true);
               // Reverses the setAutoPlay(false) call made in openExchange.
               this.manager.setAutoPlay(true);
               this.state = 1;
            }

            // When the two confirm codes OR-ed together report a repeat, both arrows go back to
            // their plain images.
            if(GameCanvas.isKeyRepeated(131136 | 262144)) {
               this.arrowLeft = this.arrowLeftNormal;
               this.arrowRight = this.arrowRightNormal;
               return;
            }
            break;
         }

         this.popupMenu.handleKeys();
         return;
      // The noteMenu is updated and drawn through GameMain while this class only waits for it to
      // finish. Leaving state 6 clears headerPanel so the entry-4 header is rebuilt with the
      // current special use count.
      case 6:
         GameMain.getInstance().noteMenu.update();
         // When the noteMenu reports state 12, leaving needs a repeated cancel key. In other
         // states a single press is enough.
         if(GameMain.getInstance().noteMenu.getState() == 12) {
            if(GameCanvas.isKeyRepeated(524288)) {
               this.state = 1;
               GameMain.getInstance().noteMenu.reset();
               this.headerPanel = null;
               return;
            }
            break;
         }

         if(GameCanvas.isKeyPressed(524288)) {
            this.state = 1;
            GameMain.getInstance().noteMenu.reset();
            this.headerPanel = null;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Single-target stepping over units, with wrap at both ends. Each step returns at once, so a
    * confirm in the same call is not seen until the next update.
    */
   private void moveSelection(BattleUnit[] units) {
      if(GameCanvas.isKeyPressed(8200)) {
         this.index--;
         if(this.index < 0) {
            this.index = units.length - 1;
         }

         this.setTarget(units[this.index]);
         return;
      }

      // Example: with 3 units, index 2 steps forward to index 0.
      if(GameCanvas.isKeyPressed(16896)) {
         ++this.index;
         if(this.index >= units.length) {
            this.index = 0;
         }

         this.setTarget(units[this.index]);
         return;
      }

      // Confirm records action 2 with the chosen skill as the effect and hands control back
      // through reset.
      if(GameCanvas.isKeyPressed(131136) || GameCanvas.isKeyPressed(262144)) {
         this.manager.pushTargets(this.getTarget());
         this.role.addAction(2);
         this.role.addEffect(this.skillId);
         this.reset();
      }

   }

   /**
    * Selects two neighbouring units, the one at index and the next one, wrapping at the end.
    * Example: with 4 units, stepping forward from index 3 gives index 0 and the pair 0 and 1;
    * stepping back from index 0 gives index 3 and the pair 3 and 0.
    */
   private void moveSelectionPair(BattleUnit[] targets) {
      // With 2 or fewer units no stepping happens, so the preset selection from onAction is what
      // confirm sends.
      if(targets.length > 2) {
         if(GameCanvas.isKeyPressed(8200)) {//上下左右定位目标
            this.index--;
            if(this.index < 0) {
               this.index = targets.length - 1;
            }

            int next;
            if((next = this.index + 1) >= targets.length) {
               next = 0;
            }

            BattleUnit[] pair;
            (pair = new BattleUnit[2])[0] = targets[this.index];
            pair[1] = targets[next];
            this.setTargets(pair);
         } else if(GameCanvas.isKeyPressed(16896)) {
            ++this.index;
            if(this.index >= targets.length) {
               this.index = 0;
            }

            int next;
            if((next = this.index + 1) >= targets.length) {
               next = 0;
            }

            BattleUnit[] pair;
            (pair = new BattleUnit[2])[0] = targets[this.index];
            pair[1] = targets[next];
            this.setTargets(pair);
         }
      }

      // Unlike moveSelection, confirm is also checked in the same call as a step, so the new pair
      // is what gets pushed.
      if(GameCanvas.isKeyPressed(131136) || GameCanvas.isKeyPressed(262144)) {
         this.manager.pushTargets(this.getTargets());
         this.role.addAction(2);
         this.role.addEffect(this.skillId);
         this.reset();
      }

   }

   /**
    * Hands control back to BattleManager and drops every reference the menu held. role and targets are
    * null afterwards, so enter must run before the menu is used again.
    */
   private void reset() {
      this.manager.clearWaitingAction(false);
      this.manager.setShowHud(true);
      // While BattleManager.phase is 1 the role is not queued for another turn.
      if(BattleManager.phase != 1) {
         this.manager.enqueueTurn(this.role);
      }

      // When one unit is left in turnQueue and the battle began with enemies, the phase moves to 2.
      if(this.manager.turnQueue.size() == 1 && this.manager.initialEnemies.length != 0) {
         BattleManager.setStage(2);
      }

      this.currentMenu = null;
      this.previousMenu = null;
      this.headerPanel = null;
      this.footerPanel = null;
      this.role = null;
      this.targets = null;
      // Clears key state so the confirm press that ended this command is not read again by the
      // next handler.
      GameCanvas.resetKeyState();
   }

   public final void paint(Graphics g) {
      // Cursor bob example: at frameCount 9 selectY drops by 1, at 19 it rises by 1, at 29 it
      // drops, at 39 it rises. The cursor therefore moves between two heights every ten calls.
      ++this.frameCount;
      //选择光标上下浮动
      for(int i = 0; i < this.selectY.length; ++i) {
         if(this.frameCount % 20 == 19) {
            this.selectY[i]++;
         } else if(this.frameCount % 10 == 9) {
            this.selectY[i]--;
         }
      }

      if(this.isShow) {
         // index holds the highlighted main-menu entry. Entry 4 gets a two-line header for its
         // headerPanel.
         if(this.index != 4) {
            // Example: with a lineHeight of 12, the backdrop strip is 13 pixels tall for one line
            // and 26 pixels for two.
            g.setClip(0, 2, 240, this.manager.lineHeight + 1);
         } else {
            g.setClip(0, 2, 240, (this.manager.lineHeight << 1) + 2);
         }
      } else {
         g.setClip(0, 2, 240, (this.manager.lineHeight << 1) + 2);
      }

      // The backdrop is drawn inside the strip clip, and then the clip is widened to the whole
      // screen for everything else.
      g.drawImage(this.manager.backdrop, 0, 2, 0);
      g.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
      switch(this.state) {
      case 1://战斗菜单主界面
         // currentMenu is null here after the attack entry moved it to previousMenu and found no
         // living enemy, so neither the menu nor its background is drawn.
         if(this.currentMenu != null) {
            this.currentMenu.paint(g);
            g.drawImage(selectBg, GameCanvas.getScreenWidth() / 2, GameCanvas.getScreenHeight() - 74, 33);
         }

         // Entry 4's description is built once and cached in headerPanel. It is shown instead of
         // the role's name and cursor.
         if(this.index == 4) {
            if(this.headerPanel == null) {
               boolean hasSpecial = this.role.hasSpecialUses();
               this.headerPanel = new InfoPanel();//创建面板
               if(hasSpecial) {
                  String label = StageScene.lookupDescription(this.role.getSpecialSkillId());
                  this.headerPanel.addItem((new StringBuffer()).append(label).append(",剩余次数").append(String.valueOf(this.role.getSpecialUses())).toString(), this.textX, this.textY, 236);
               } else {
                  this.headerPanel.addItem("技能次数为0,点击破解", this.textX, this.textY, 236);
               }
            }

            this.headerPanel.paintAll(g);
            return;
         }

         // The arrow's x comes from the role itself, while the bobbing y comes from the single
         // entry set by placeCursor.
         g.drawImage(this.arrowImage, this.role.getX() - 6, this.selectY[0], 0);
         g.setColor(-1);
         g.drawString(this.role.getName(), this.textX, this.textY, 0);
         return;
      case 2://敌方单体
         // getTarget and selectY[0] both come from the last setTarget call in state 2.
         g.drawImage(this.arrowImage, this.getTarget().getX() - 6, this.selectY[0], 0);
         g.setColor(-1);
         g.drawString((new StringBuffer()).append(this.getTarget().getName()).append(" 等级").append(this.getTarget().getEnergy()).toString(), this.textX, this.textY, 0);
         return;
      case 3:
         if(this.isShow) {
            this.paintSkill(g);//绘制技能
            return;
         }

         if(this.popupMenu != null) {
            this.popupMenu.paint(g);
         }

         this.currentMenu.paint(g);
         // A disabled first or last child means rows are scrolled off that end, so an up or down
         // arrow is shown at the list edge.
         if(this.currentMenu.childCount() > 0) {
            if(!this.currentMenu.getChild(0).isEnabled()) {
               g.drawImage(GameMain.upArrow, 220, GameCanvas.getScreenHeight() - 86 + 11, 0);
            }

            if(!this.currentMenu.getChild(this.currentMenu.childCount() - 1).isEnabled()) {
               g.drawImage(GameMain.downArrow, 220, 304, 0);
            }
         }

         // footerPanel is not checked here. onAction always builds the two panels together in
         // states 3 and 4.
         if(this.headerPanel != null) {
            this.headerPanel.paintAll(g);
            this.footerPanel.paintAll(g);
            return;
         }
         break;
      case 4:
         if(this.isShow) {
            this.paintDetail(g);//绘制破解详细
            return;
         }

         this.currentMenu.paint(g);
         if(this.currentMenu.childCount() > 0) {
            if(!this.currentMenu.getChild(0).isEnabled()) {
               g.drawImage(GameMain.upArrow, 220, GameCanvas.getScreenHeight() - 86 + 11, 0);
            }

            if(!this.currentMenu.getChild(this.currentMenu.childCount() - 1).isEnabled()) {
               g.drawImage(GameMain.downArrow, 220, 304, 0);
            }
         }

         if(this.headerPanel != null) {
            this.headerPanel.paintAll(g);
            this.footerPanel.paintAll(g);
            return;
         }
         break;
      // Exchange drawing is done entirely in paintMenu, including its popup.
      case 5:
         this.paintMenu(g);
         return;
      // In state 6 only the noteMenu is drawn over the backdrop strip.
      case 6:
         GameMain.getInstance().noteMenu.paint(g);
         break;
      default:
         break;
      }

   }

   /**
    * Draws the exchange screen: frame, soft-key icons, six row boxes, footer box, scroll arrows,
    * the list, the two panels, the per-row counts, the count arrows and finally any popup, so the
    * popup is drawn on top.
    */
   private void paintMenu(Graphics g) {
      int width = GameCanvas.getScreenWidth();
      int height = GameCanvas.getScreenHeight();
      GameMain.menuBoxOutline.paint(g, 0, 0, width, height);
      g.drawImage(GameMain.leftSoftIcon, 6, height - 10, 36);
      g.drawImage(GameMain.rightSoftIcon, width - 6, height - 10, 40);

      // Row boxes are 30 pixels apart starting at y 52, giving tops at 52, 82, 112, 142, 172 and
      // 202.
      for(int i = 0; i < 6; ++i) {
         GameMain.menuDialogBox.paint(g, 20, 52 + i * 30, 200, 20);
      }

      // This box encloses the description that openExchange places at x 24, y 254 with width 192.
      GameMain.shopWindowBg.paint(g, 20, 250, 200, 60);
      if(this.currentMenu.childCount() > 0) {
         Widget first = this.currentMenu.getChild(0);
         if(!first.isEnabled()) {
            g.drawImage(GameMain.upArrow, GameCanvas.getScreenWidth() / 2 - 8, 42, 0);
         }

         if(!this.currentMenu.getChild(this.currentMenu.childCount() - 1).isEnabled()) {
            g.drawImage(GameMain.downArrow, GameCanvas.getScreenWidth() / 2 - 8, 228, 0);
         }
      }

      this.currentMenu.paint(g);
      this.headerPanel.paintAll(g);
      this.footerPanel.paintAll(g);

      // Counts are drawn only for enabled rows, at each row's offset y, so scrolled-off rows show
      // no number.
      for(int i = 0; i < this.itemAllocations.length; ++i) {
         int rowY = this.currentMenu.getChild(i).getOffsetY();
         if(this.currentMenu.getChild(i).isEnabled()) {
            g.setColor(-11160347);
            // The highlighted row's count gets the second colour so it stands out from the others.
            if(this.currentMenu.getChild(i) == this.currentMenu.getCurrent()) {
               g.setColor(-16776863);
            }

            g.drawString(String.valueOf(this.itemAllocations[i]), 164, rowY, 0);
         }
      }

      if(this.currentMenu.getCurrent() != null) {
         // The arrows sit either side of the count column at x 164. Pressed images are set in
         // onAction and the plain ones restored in update.
         g.drawImage(this.arrowLeft, 158, this.currentMenu.getCurrent().getY() + 5, 0);
         g.drawImage(this.arrowRight, 174, this.currentMenu.getCurrent().getY() + 5, 0);
      }

      if(this.popupMenu != null) {
         this.popupMenu.paint(g);
      }

   }

   /**
    * Type 9 items show cursors over every hero with no name. Other items show one cursor and the
    * target's name.
    */
   private void paintDetail(Graphics g) {
      int type = PhysicRecord.getPhysicType(this.itemId);
      g.setColor(-1);
      // For type 9, selectX and selectY have one entry per hero because onAction chose the group
      // with setTargets.
      if(type == 9) {
         for(int i = 0; i < this.getTargets().length; ++i) {
            g.drawImage(this.arrowImage, this.selectX[i], this.selectY[i], 0);
         }

         return;
      }

      // The single cursor uses the entry that setTarget wrote through placeCursor.
      g.drawImage(this.arrowImage, this.selectX[0], this.selectY[0], 0);
      g.drawString(this.getTarget().getName(), this.textX, this.textY, 0);
   }

   /**
    * Draws the skill target phase from the side and count of skillId, using the same lookups that
    * update uses to choose the stepping mode.
    */
   private void paintSkill(Graphics g) {
      int kind = StageScene.lookupTargetSide(this.skillId);
      int spriteCount = StageScene.lookupTargetCount(this.skillId);
      g.setColor(-1);
      switch(kind) {
      case 1: {
         if(spriteCount == 1) {
            g.drawImage(this.arrowImage, this.getTarget().getX() - 6, this.selectY[0], 0);
            g.drawString(this.getTarget().getName(), this.textX, this.textY, 0);
            return;
         }

         // names collects each target's name followed by a space. Example: a pair of heroes A and
         // B gives "A B ".
         String names = "";
         int length = this.getTargets().length;

         for(int i = 0; i < length; ++i) {
            g.drawImage(this.arrowImage, this.getTargets()[i].getX() - 6, this.selectY[i], 0);
            names = (new StringBuffer()).append(names).append(this.getTargets()[i].getName()).append(" ").toString();
         }

         // Fewer than 3 targets are listed by name. Three or more show the all-targets label
         // instead.
         if(length < 3) {
            g.drawString(names, this.textX, this.textY, 0);
            return;
         }

         g.drawString("全体", this.textX, this.textY, 0);
         break;
      }
      case 2: {
         if(spriteCount == 1) {
            g.drawImage(this.arrowImage, this.getTarget().getX() - 6, this.selectY[0], 0);
            g.drawString((new StringBuffer()).append(this.getTarget().getName()).append(" 等级").append(this.getTarget().getEnergy()).toString(), this.textX, this.textY, 0);
            return;
         }

         String names = "";
         int length = this.getTargets().length;

         for(int i = 0; i < length; ++i) {
            // Downed units (state 7) get no cursor and no name, but they still count towards length.
            if(this.getTargets()[i].getState() != 7) {
               g.drawImage(this.arrowImage, this.getTargets()[i].getX() - 6, this.selectY[i], 0);
               names = (new StringBuffer()).append(names).append(this.getTargets()[i].getName()).append(" ").toString();
            }
         }

         if(length < 3) {
            g.drawString(names, this.textX, this.textY, 0);
            return;
         }

         g.drawString("全体", this.textX, this.textY, 0);
         return;
      }
      default:
         break;
      }

   }

   /**
    * CommandListener callback from the MenuScreen objects. kind 1 is treated as a confirm, and
    * kinds 2 to 5 as navigation that moves the highlight or changes a count. param values of 100
    * or more name a row (param minus 100) with value as its id, and smaller param values come from
    * popups.
    */
   public final void onAction(int kind, int param, int value) {
      switch(this.state) {
      case 1: //战斗菜单主界面，选择子菜单
         // Stored even for non-confirm callbacks, so the highlight tracks main-menu movement and
         // paint can show the entry-4 header when index is 4.
         this.index = param;//选择的子菜单索引
         if(kind == 1) {//当按确认键时
            this.isShow = false;//使主菜单隐藏
            // Any main-menu confirm clears the skip flag. Only an item whose class is 2 sets it
            // again.
            this.manager.setSkipTurn(false);
            // The attack entry preselects the first enemy with hp above 0. If none has any, state
            // stays 1 and currentMenu remains null.
            if(param == 0) {//攻击，选择敌方单体
               this.previousMenu = this.currentMenu;
               this.currentMenu = null;
               boolean found = false;

               // Example: enemies with hp 0, 5 and 3 give index 1.
               for(int i = 0; i < this.manager.enemies.length; ++i) {
                  if(this.manager.enemies[i].getHp() > 0) {//有生命值时
                     this.setTarget(this.manager.enemies[i]);
                     this.index = i;
                     found = true;
                     break;
                  }
               }

               if(found) {//存在则进一步
                  this.state = 2;
                  this.isShow = true;
               }

               return;
            }

            // Builds a skill grid from the role's skill ids and shows the first skill's
            // description and MP cost. lastSelected 0 makes the first navigation callback rebuild
            // the panels unless its id is 0.
            if(param == 1) {//技能菜单
               this.lastSelected = 0;
               int[] skills;
               // names and skills run in parallel, so row i shows the name of skill id skills[i].
               String[] names = new String[(skills = this.role.getSkillIds()).length];//获取技能编号列表

               for(int i = 0; i < names.length; ++i) {
                  names[i] = StageScene.lookupName(skills[i]);
               }

               this.previousMenu = this.currentMenu;
               this.directSkill = false;
               this.currentMenu = new MenuScreen();
               this.currentMenu.buildItemGrid(names, skills, 1);
               this.currentMenu.setListener(this);
               this.headerPanel = null;
               this.footerPanel = null;
               // With no skills both panels stay null and paint skips them.
               if(names.length > 0) {
                  String label = StageScene.lookupDescription(skills[0]);//获取当前攻击说明
                  this.headerPanel = new InfoPanel();
                  this.headerPanel.addItem(label, this.textX, this.textY, 236);
                  String cost = String.valueOf(StageScene.lookupMpCost(skills[0]));
                  this.footerPanel = new InfoPanel();
                  this.footerPanel.addFooter(cost);
               }

               this.state = 3;
               this.manager.setShowHud(false);
               return;
            }

            // The item list shows the store's sorted names and ids. The footer gives the first
            // item's count from the sorted counts.
            if(param == 2) {//破解
               this.lastSelected = 0;
               String[] names = GameMain.itemStore.getSortedKeyNames();
               int[] ids = GameMain.itemStore.getSortedKeys();
               this.previousMenu = this.currentMenu;
               this.currentMenu = new MenuScreen();
               this.currentMenu.buildItemGrid(names, ids, 0);
               this.currentMenu.setListener(this);
               this.headerPanel = null;
               this.footerPanel = null;
               // The panels are built only when the grid has rows, so an empty store leaves both
               // null.
               if(this.currentMenu.childCount() > 0) {
                  String desc = PhysicRecord.getPhysicDesc(ids[0]);//获取破解说明
                  this.headerPanel = new InfoPanel();
                  this.headerPanel.addItem(desc, this.textX, this.textY, 236);
                  String amount = String.valueOf(GameMain.itemStore.getSortedCounts()[0]);
                  this.footerPanel = new InfoPanel();
                  this.footerPanel.addHint(amount);
               }

               this.manager.setShowHud(false);
               this.state = 4;
               return;
            }

            // previousMenu is saved before openExchange replaces currentMenu, so cancel in state 5
            // can return to the main menu.
            if(param == 3) {
               this.previousMenu = this.currentMenu;
               this.openExchange();
               return;
            }

            // With special uses left, a single-target special skill enters state 3 target picking
            // already aimed at enemies[0]. Any other count is applied at once to every enemy.
            // Without uses the noteMenu is started and state 6 waits for it.
            if(param == 4) {//主角破解
               if(this.role.hasSpecialUses()) {
                  this.skillId = this.role.getSpecialSkillId();
                  // The target here is enemies[0] whatever its hp, unlike the attack and skill
                  // paths, which look for a living enemy.
                  if(StageScene.lookupTargetCount(this.skillId) == 1) {
                     this.setTarget(this.manager.enemies[0]);
                     this.index = 0;
                     this.state = 3;
                     this.isShow = true;
                     this.directSkill = true;
                     return;
                  }

                  // The whole enemy array is pushed, including units with 0 hp.
                  this.manager.pushTargets(this.manager.enemies);
                  this.role.addEffect(this.role.getSpecialSkillId());
                  this.role.addAction(2);
                  this.reset();
                  return;
               }

               // isShow was already set to false above, so paint's clip uses the two-line height
               // while the noteMenu runs.
               GameMain.getInstance().noteMenu.startFight(this.role.getRoleId());
               this.state = 6;
            }
         }
         return;
      // Navigation kinds 2 to 5 go to the else branch below. kind 1 is a confirm, either of a
      // skill row or of a popup.
      case 3:
         if(kind != 3 && kind != 2 && kind != 4 && kind != 5) {
            if(kind == 1) {
               // param of 100 or more means a skill row was confirmed, and value carries its skill
               // id.
               if(param >= 100) {
                  int typeCode = StageScene.lookupTargetSide(value);//目标类型
                  this.skillId = value;//技能代码
                  // The skill is used only if internal power covers lookupMpCost, the same value
                  // shown as the cost in footerPanel. Otherwise a message popup opens and the list
                  // stays.
                  if(this.role.getMp() >= StageScene.lookupMpCost(value)) {
                     int count = StageScene.lookupTargetCount(value);//目标数量
                     switch(typeCode) {
                     case 1://我方目标
                        // A count of 0 targets the role itself, applied at once and handed back
                        // through reset. The break then still runs the isShow and HUD lines below.
                        if(count == 0) {//自己
                           this.manager.pushTargets(this.role);
                           this.role.addAction(2);
                           this.role.addEffect(this.skillId);
                           this.reset();
                           this.index = 0;
                           break;
                        }

                        // A count of 1 starts on heroes[0], and moveSelection then steps from
                        // index 0.
                        if(count == 1) {
                           this.setTarget(this.manager.heroes[0]);
                           this.index = 0;
                           break;
                        }

                        // Clamped so a one-hero party gives a one-entry selection rather than
                        // reading past the array.
                        if(count == 2) {
                           if(count > this.manager.heroes.length) {
                              count = this.manager.heroes.length;
                           }

                           BattleRole[] selected = new BattleRole[count];

                           for(int i = 0; i < count; ++i) {
                              selected[i] = this.manager.heroes[i];
                           }

                           this.setTargets(selected);
                           this.index = 0;
                           break;
                        }

                        // Any other count selects every hero. update then waits only for confirm.
                        this.setTargets(this.manager.heroes);//全体
                        this.index = 0;
                        break;
                     case 2://敌方目标
                        // Picks the first enemy with hp above 0, or the last enemy if none has
                        // any. Example: hp 0, 0, 5 picks index 2, and hp 0, 0 picks index 1.
                        if(count == 1) {
                           for(int i = 0; i < this.manager.enemies.length; ++i) {
                              if(this.manager.enemies[i].getHp() > 0 || i == this.manager.enemies.length - 1) {
                                 this.setTarget(this.manager.enemies[i]);
                                 break;
                              }
                           }

                           // index becomes 0 whichever enemy was picked, so the first step is
                           // taken from position 0.
                           this.index = 0;
                           break;
                        }

                        // Selects up to two living enemies in array order. Example: hp 0, 4, 0, 7,
                        // 2 gives alive 3, count stays 2, and enemies 1 and 3 are chosen.
                        if(count == 2) {
                           int alive = 0;

                           for(int i = 0; i < this.manager.enemies.length; ++i) {
                              if(this.manager.enemies[i].getHp() > 0) {
                                 ++alive;
                              }
                           }

                           if(count > alive) {
                              count = alive;
                           }

                           Enemy[] selected = new Enemy[count];
                           int filled = 0;

                           for(int i = 0; i < this.manager.enemies.length && filled < count; ++i) {
                              if(this.manager.enemies[i].getHp() > 0) {
                                 selected[filled++] = this.manager.enemies[i];
                              }
                           }

                           this.setTargets(selected);
                           this.index = 0;
                           break;
                        }

                        // Every enemy is selected, including downed ones. paintSkill then hides
                        // those in state 7.
                        this.setTargets(this.manager.enemies);
                        this.index = 0;
                        break;
                     default:
                        break;
                     }

                     // Switches update and paint to the target phase of state 3 and shows the
                     // battle HUD again.
                     this.isShow = true;
                     this.manager.setShowHud(true);
                     return;
                  }

                  // The list stays open under the message. update sends keys to the popup until
                  // param 30 clears it.
                  this.popupMenu = new MenuScreen();
                  this.popupMenu.showMessage("内力不足");
                  this.popupMenu.setListener(this);
                  return;
               }

               // param 30 closes the message popup so the skill list gets keys again.
               if(param == 30) {
                  this.popupMenu = null;
               }
            }
         } else if(param >= 100 && value != this.lastSelected) {
            this.moveCursor(kind, param - 100);
            String label = StageScene.lookupDescription(value);
            this.lastSelected = value;
            this.headerPanel = new InfoPanel();
            this.headerPanel.addItem(label, this.textX, this.textY, 236);
            String cost = String.valueOf(StageScene.lookupMpCost(value));
            this.footerPanel = new InfoPanel();
            this.footerPanel.addFooter(cost);
            return;
         }
         return;
      // Item handling mirrors skill handling: a confirmed row stores itemId and preselects heroes,
      // and navigation rebuilds description and count.
      case 4:
         if(kind != 3 && kind != 2 && kind != 4 && kind != 5) {
            if(kind == 1 && param >= 100) {
               this.itemId = value;
               // Type 9 items take every hero at once. Other items start on heroes[0] and are
               // stepped in update.
               if(PhysicRecord.getPhysicType(value) == 9) {
                  this.setTargets(this.manager.heroes);
                  this.index = 0;
               } else {
                  this.setTarget(this.manager.heroes[0]);
                  this.index = 0;
               }

               this.isShow = true;
               this.manager.setShowHud(true);
            }
         } else if(param >= 100 && value != this.lastSelected) {
            this.moveCursor(kind, param - 100);
            String desc = PhysicRecord.getPhysicDesc(value);
            this.headerPanel = new InfoPanel();//创建条目面板
            this.headerPanel.addItem(desc, this.textX, this.textY, 236);
            String amount = String.valueOf(GameMain.itemStore.getSortedCount(value));
            this.footerPanel = new InfoPanel();
            this.footerPanel.addHint(amount);
            this.lastSelected = value;
            return;
         }
         return;
      // Exchange callbacks fall into three groups: kinds 2 and 3 scroll the list at the bottom,
      // kinds 4 and 5 change a row's count in the middle, and kind 1 handles confirms and popups.
      case 5:
         // Any other kind value reaches the break and changes nothing.
         if(kind != 3 && kind != 2) {
            if(kind != 4 && kind != 5) {
               if(kind == 1) {
                  if(param >= 100) {
                     // A row confirm asks for approval only when at least one row has a count
                     // above 0. If every count is 0, nothing happens.
                     boolean anySelected = false;

                     for(int i = 0; i < this.itemAllocations.length; ++i) {
                        if(this.itemAllocations[i] > 0) {
                           anySelected = true;
                           break;
                        }
                     }

                     // The dialog is given id 20, and that value comes back as param when the
                     // exchange is approved.
                     if(anySelected) {
                        this.popupMenu = new MenuScreen();
                        this.popupMenu.showYesNoDialog(20, "确定破解所选物品吗?");
                        this.popupMenu.setListener(this);
                     }

                     return;
                  }

                  if(param == 20) {
                     // Only rows with a count above 0 are added to the item store, each under its
                     // itemIds entry. param 20 is the id that was passed to showYesNoDialog.
                     for(int i = 0; i < this.itemAllocations.length; ++i) {
                        if(this.itemAllocations[i] > 0) {
                           GameMain.itemStore.addSorted(this.itemIds[i], this.itemAllocations[i]);
                        }
                     }

                     // The remaining points become the new gold. openExchange then reads that
                     // value, so a second exchange starts from what is left.
                     BattleRole.gold = this.remainingPoints;
                     // Rebuilds the screen with the new store counts and all allocations at 0,
                     // then lays the result message over it.
                     this.openExchange();
                     this.popupMenu = new MenuScreen();
                     this.popupMenu.showMessage("games.example(S破解)");
                     this.popupMenu.setListener(this);
                     return;
                  }

                  // param 21 closes the yes/no dialog and keeps the allocations unchanged.
                  if(param == 21) {
                     if(this.popupMenu != null) {
                        this.popupMenu.releaseItems();
                        this.popupMenu = null;
                        return;
                     }
                     break;
                  }

                  // param 30 closes the result message that was shown after a confirmed exchange.
                  if(param == 30 && this.popupMenu != null) {
                     this.popupMenu.releaseItems();
                     this.popupMenu = null;
                  }
               }
               break;
            }

            // Count changes apply to the row in lastSelected, which kinds 2 and 3 set. The price
            // comes from the id passed in value.
            if(param >= 100) {
               // The same price is used for stepping and for the 9-count wraps below.
               int price = PhysicRecord.getPhysicPrice(value);
               if(kind == 4) {//减少数量
                  // Points move between the two totals in equal steps, so spentPoints plus
                  // remainingPoints always equals the BattleRole.gold read in openExchange. spentPoints
                  // is the sum of price times allocation over all rows, and remainingPoints is what is
                  // left.
                  this.spentPoints -= price;
                  this.remainingPoints += price;
                  this.itemAllocations[this.lastSelected]--;
                  // Stepping below 0 wraps the row to 9 and charges nine prices at once. If that
                  // would push remainingPoints under 0, the row stays at 0 instead. Example: with price
                  // 3 and remainingPoints 10, a count of 9 costs 27 and 10 - 27 < 0, so the row ends at
                  // 0 and both totals are as they were before the key press.
                  if(this.itemAllocations[this.lastSelected] < 0) {
                     this.spentPoints += price;
                     this.remainingPoints -= price;
                     this.itemAllocations[this.lastSelected] = 9;
                     this.spentPoints += price * 9;
                     this.remainingPoints -= price * 9;
                     if(this.remainingPoints < 0) {
                        this.spentPoints -= price * 9;
                        this.remainingPoints += price * 9;
                        this.itemAllocations[this.lastSelected] = 0;
                     }
                  }

                  // Refreshes the header so it shows the new remaining and spent totals.
                  this.headerPanel.setPrompt(String.valueOf(this.remainingPoints), String.valueOf(this.spentPoints), true);
                  this.arrowLeft = this.arrowLeftPressed;
                  return;
               }

               // Example: with price 3 and remainingPoints 5, one press spends 3 and leaves 2. A
               // second press would leave -1, so it is undone.
               if(kind == 5) {//增加数量
                  this.spentPoints += price;
                  this.remainingPoints -= price;
                  // An increase that cannot be paid leaves everything unchanged. This check runs
                  // before the wrap, so a row at 9 with remainingPoints below one price does not wrap to
                  // 0 either.
                  if(this.remainingPoints < 0) {
                     this.spentPoints -= price;
                     this.remainingPoints += price;
                  } else {
                     this.itemAllocations[this.lastSelected]++;
                     // Going past 9 wraps the row to 0 and refunds the whole row: the one price
                     // just taken plus nine more. Example: a row at 9 with price 3 had spent 27,
                     // so after the press spentPoints is 27 lower and remainingPoints 27 higher.
                     if(this.itemAllocations[this.lastSelected] > 9) {
                        this.spentPoints -= price;
                        this.remainingPoints += price;
                        this.itemAllocations[this.lastSelected] = 0;
                        this.spentPoints -= price * 9;
                        this.remainingPoints += price * 9;
                     }
                  }

                  this.headerPanel.setPrompt(String.valueOf(this.remainingPoints), String.valueOf(this.spentPoints), true);
                  this.arrowRight = this.arrowRightPressed;
               }
               return;
            }
            break;
         }

         // kinds 3 and 2 move the highlight. Both scroll paths reposition rows by rowHeight from
         // baseY and hintBaseY and then show the new row's description.
         if(param >= 100) {
            this.lastSelected = param - 100;
            int row = this.lastSelected;
            int count = this.currentMenu.childCount();
            int pageSize = this.currentMenu.visibleCount;
            if(kind == 3) {//向上移动指针
               // Reaching row 0 by moving up lays out the first page. Example: with 5 rows and
               // pageSize 3, rows 0 to 2 sit at baseY plus 0, 1 and 2 rowHeights and are enabled,
               // and rows 3 and 4 sit below them disabled.
               if(row == 0) {//回到第一页
                  int visible = pageSize;
                  if(pageSize >= count) {
                     visible = count;
                  }

                  // visible is clamped to count, so a list shorter than one page has every row
                  // enabled.
                  for(int i = 0; i < visible; ++i) {
                     ImageWidget widget = this.currentMenu.getChild(i);
                     widget.setPosition(widget.getX(), this.currentMenu.baseY + this.currentMenu.rowHeight * i);
                     widget.setOffset(widget.getOffsetX(), this.currentMenu.hintBaseY + this.currentMenu.rowHeight * i);
                     widget.enable();
                  }

                  // Rows after the first page keep their slot positions further down but are
                  // disabled, so they are not drawn as visible.
                  for(int i = visible; i < count; ++i) {
                     ImageWidget widget = this.currentMenu.getChild(i);
                     widget.setPosition(widget.getX(), this.currentMenu.baseY + this.currentMenu.rowHeight * i);
                     widget.setOffset(widget.getOffsetX(), this.currentMenu.hintBaseY + this.currentMenu.rowHeight * i);
                     widget.disable();
                  }
               } else {
                  Widget selected;
                  // Only a disabled (off-page) row scrolls the list. That row is enabled, the row
                  // pageSize away is disabled, and every row's position and offset shift by one
                  // rowHeight.
                  if(!(selected = this.currentMenu.getChild(row)).isEnabled()) {
                     selected.enable();
                     this.currentMenu.getChild(row - pageSize).disable();

                     for(int i = 0; i < count; ++i) {
                        ImageWidget widget = this.currentMenu.getChild(i);
                        widget.setPosition(widget.getX(), widget.getY() - this.currentMenu.rowHeight);
                        widget.setOffset(widget.getOffsetX(), widget.getOffsetY() - this.currentMenu.rowHeight);
                     }
                  }
               }
            } else if(kind == 2) {//向下移动指针
               // Moving onto the last row lays out the last page. Example: with 5 rows and
               // pageSize 3, hidden is 2, so rows 0 and 1 sit 2 and 1 rowHeight above baseY and
               // are disabled, and rows 2 to 4 start at baseY.
               if(row == count - 1) {//跳到最后一页
                  int hidden;
                  if((hidden = count - pageSize) <= 0) {
                     hidden = 0;
                  }

                  for(int i = 0; i < hidden; ++i) {
                     ImageWidget widget = this.currentMenu.getChild(i);
                     widget.setPosition(widget.getX(), this.currentMenu.baseY + this.currentMenu.rowHeight * (i - hidden));
                     widget.setOffset(widget.getOffsetX(), this.currentMenu.hintBaseY + this.currentMenu.rowHeight * (i - hidden));
                     widget.disable();
                  }

                  // These rows fill the page from baseY down and are enabled.
                  for(int i = hidden; i < count; ++i) {
                     ImageWidget widget = this.currentMenu.getChild(i);
                     widget.setPosition(widget.getX(), this.currentMenu.baseY + this.currentMenu.rowHeight * (i - hidden));
                     widget.setOffset(widget.getOffsetX(), this.currentMenu.hintBaseY + this.currentMenu.rowHeight * (i - hidden));
                     widget.enable();
                  }
               } else {
                  Widget selected;
                  if(!(selected = this.currentMenu.getChild(row)).isEnabled()) {
                     selected.enable();
                     this.currentMenu.getChild(row + pageSize).disable();

                     for(int i = 0; i < count; ++i) {
                        ImageWidget widget = this.currentMenu.getChild(i);
                        widget.setPosition(widget.getX(), widget.getY() + this.currentMenu.rowHeight);
                        widget.setOffset(widget.getOffsetX(), widget.getOffsetY() + this.currentMenu.rowHeight);
                     }
                  }
               }
            }

            // The footer title follows the highlight to the item id in value.
            String desc = PhysicRecord.getPhysicDesc(value);
            this.footerPanel.setTitle(desc);
            return;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Builds the exchange screen. remainingPoints starts at BattleRole.gold, nothing is spent, every
    * allocation is 0, and each itemIds entry gets a row with its store count.
    */
   private void openExchange() {
      this.remainingPoints = BattleRole.gold;
      this.spentPoints = 0;
      this.lastSelected = 0;
      // Each pass grows counts by the 1 passed to extendArray and writes the store count for that
      // itemIds entry into the new last slot, so counts lines up with itemIds.
      int[] counts = new int[0];

      for(int i = 0; i < this.itemIds.length; ++i) {
         int[] grown = TextUtil.extendArray(counts, 1);
         counts = grown;
         grown[grown.length - 1] = GameMain.itemStore.getSortedCount(this.itemIds[i]);
      }

      // Allocations start at 0 for every row, in step with spentPoints starting at 0.
      this.itemAllocations = new int[this.itemIds.length];
      this.currentMenu = new MenuScreen();
      // The list is built from itemIds and their counts, so the row index matches itemAllocations
      // and itemIds.
      this.currentMenu.buildValueList(0, this.itemIds, counts, 1);
      this.currentMenu.setListener(this);
      // Key repeat lets a held key step counts and rows repeatedly.
      this.currentMenu.enableKeyRepeat();
      this.headerPanel = new InfoPanel();
      this.headerPanel.buildTitles(String.valueOf(this.remainingPoints), String.valueOf(this.spentPoints));
      this.headerPanel.setPrompt(String.valueOf(this.remainingPoints), String.valueOf(this.spentPoints), true);
      this.footerPanel = new InfoPanel();
      String desc = String.valueOf(PhysicRecord.getPhysicDesc(this.itemIds[0]));
      this.footerPanel.addItem(desc, 24, 254, 192);
      this.manager.setShowHud(false);
      // Auto play is turned off while exchanging. The state 5 cancel path in update turns it back
      // on.
      this.manager.setAutoPlay(false);
      this.arrowLeft = this.arrowLeftNormal;
      this.arrowRight = this.arrowRightNormal;
      this.state = 5;
   }

   /**
    * Scrolls a two-column grid whose page holds six children, three rows of two, with even indexes
    * on the left and odd on the right. Work is done only when the reached child is disabled, that
    * is off the page. Kinds other than 2 to 5 change nothing.
    */
   private void moveCursor(int kind, int index) {//上下左右移动
      int count = this.currentMenu.childCount();
      // An already visible child needs no scrolling, so moving within the page leaves every widget
      // where it is.
      if(!this.currentMenu.getChild(index).isEnabled()) {
         if(kind != 3 && kind != 5) {
            // For kind 2 or 4, the reached pair is enabled, the pair six places later is disabled,
            // and every row's Y grows by one rowHeight.
            if(kind == 2 || kind == 4) {
               // Example: reaching index 8 enables 8 and 9 and disables 14 and 15 when they exist.
               // Reaching index 9 disables the same pair, because 9 + 6 - 1 is 14.
               if(index % 2 == 0) {//双数在左边
                  this.currentMenu.getChild(index).enable();
                  this.currentMenu.getChild(index + 1).enable();
                  if(index + 6 < count) {
                     this.currentMenu.getChild(index + 6).disable();
                  }

                  if(index + 6 + 1 < count) {
                     this.currentMenu.getChild(index + 6 + 1).disable();
                  }
               } else {//单数在右边
                  // The odd child's left partner is always index - 1, so it exists.
                  this.currentMenu.getChild(index).enable();
                  this.currentMenu.getChild(index - 1).enable();
                  if(index + 6 - 1 < count) {
                     this.currentMenu.getChild(index + 6 - 1).disable();
                  }

                  if(index + 6 < count) {
                     this.currentMenu.getChild(index + 6).disable();
                  }
               }

               for(int i = 0; i < count; ++i) {
                  Widget widget;
                  (widget = this.currentMenu.getChild(i)).setPosition(widget.getX(), widget.getY() + this.currentMenu.rowHeight);
               }
            }
         } else {
            // For kind 3 or 5, the pair six places earlier is disabled and every row's Y shrinks
            // by one rowHeight. Only positions move here; offsets stay as they are.
            if(index % 2 == 0) {
               // Example: reaching index 8 enables 8 and 9 and disables 3 and 2. Reaching index 6
               // disables 1 and 0, because 6 - 6 is 0.
               this.currentMenu.getChild(index).enable();
               // The last row can hold a single left child when count is odd, so the right partner
               // is enabled only if it exists.
               if(index < count - 1) {
                  this.currentMenu.getChild(index + 1).enable();
               }

               if(index - 6 >= 0) {
                  this.currentMenu.getChild(index - 6 + 1).disable();
                  this.currentMenu.getChild(index - 6).disable();
               }
            } else {
               // Example: reaching index 9 disables 3 and 2. Reaching index 7 disables 1 and 0,
               // because 7 - 6 - 1 is 0.
               this.currentMenu.getChild(index).enable();
               this.currentMenu.getChild(index - 1).enable();
               if(index - 6 - 1 >= 0) {
                  this.currentMenu.getChild(index - 6).disable();
                  this.currentMenu.getChild(index - 6 - 1).disable();
               }
            }

            for(int i = 0; i < count; ++i) {
               Widget widget;
               (widget = this.currentMenu.getChild(i)).setPosition(widget.getX(), widget.getY() - this.currentMenu.rowHeight);
            }
         }

      }
   }

   /**
    * Selects one cursor position above unit. It also sets isShow, which is how setTarget switches
    * states 3 and 4 into their target phase.
    */
   private void placeCursor(BattleUnit unit) {
      this.selectX = new int[1];
      this.selectY = new int[1];
      this.selectX[0] = unit.getX() - 6;
      // The cursor sits 14 pixels above the top of the unit's frame. Example: a unit at y 200 with
      // frame height 40 gives selectY 146, and x 60 gives selectX 54.
      this.selectY[0] = unit.getY() - unit.getFrameHeight() - 14;
      this.isShow = true;
   }
}
