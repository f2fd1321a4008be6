# The title menu (game2.MenuScreen, opened by GameMain as /title.s).
# init: background and option sprites, then the option menu (state 1).
# setMenu: back to the option menu. main: runs on fire, for the option under the cursor:
# 0 new game, 1 load game, 2 about, 3 exit (asks first), 4 the website exit.
proc init
PUSH_STR "/title/bg.sprite"
PUSH_STR "/title/bg.png"
PUSH_INT 0
PUSH_INT 0
CMD setMenuBgSpx
PUSH_STR "/title/options.sprite"
PUSH_STR "/title/options.png"
PUSH_INT 120
PUSH_INT 200
PUSH_INT 1
CMD setOptionSpx
PUSH_INT 1
CMD setState
RET
proc setMenu
PUSH_INT 1
CMD setState
RET
proc main
CMD getOptionAction
PUSH_INT 0
EQ
JMP_FALSE load
CMD initGame
RET
load:
CMD getOptionAction
PUSH_INT 1
EQ
JMP_FALSE about
CMD initSystemMenu
RET
about:
CMD getOptionAction
PUSH_INT 2
EQ
JMP_FALSE exit
# setAboutShow(r, g, b, imagePath, r2, g2, b2, text): black background, white text; "/n" breaks a line.
PUSH_INT 0
PUSH_INT 0
PUSH_INT 0
PUSH_STR ""
PUSH_INT 255
PUSH_INT 255
PUSH_INT 255
PUSH_STR "关于本游戏/n /n这是一个角色扮演游戏：三位主角在地图上行走，与敌人回合制战斗，在商店买卖物品，接受任务，并可在三个存档位置保存进度。/n /n操作说明/n方向键：移动或选择/n确定键：确认/n左软键：是/n右软键：返回或否/n /n本页文字较长，按上下键可以滚动阅读；按右软键返回标题菜单。/n /n制作/n程序：KGame 引擎/n美术：占位图片/n音乐：占位乐曲/n /n谢谢游玩！/n /n（完）"
CMD setAboutShow
RET
exit:
CMD getOptionAction
PUSH_INT 3
EQ
JMP_FALSE website
PUSH_INT 6
CMD setState
RET
website:
# setMoreMenu(url, keepRunning): requests the address, then the MIDlet ends. The address is this machine.
PUSH_STR "http://127.0.0.1/"
PUSH_INT 1
CMD setMoreMenu
RET
