# The map "town" (src/main/resources/map/town.txt). main runs on entering the map;
# eventN runs when the hero steps on event tile N or presses fire facing it.
proc main
PUSH_INT 2
PUSH_INT 2
CMD setPlace
PUSH_STR "/music/town.mid"
CMD playMusic
RET
# Sign at (4,3): main label 1 = 1 shows it ran.
proc event0
PUSH_INT 1
PUSH_INT 1
CMD_EXT GameState setMainLabel
RET
# Tile at (8,5): main label 2 = 1.
proc event1
PUSH_INT 2
PUSH_INT 1
CMD_EXT GameState setMainLabel
RET
# Tile at (3,7): a random fight with 2-3 enemies of role.db ids 1-2 (the count 2 asks for a small group).
proc event2
PUSH_INT 2
PUSH_INT 1
PUSH_INT 2
CMD randomFight
RET
# Tile at (3,8): the bandit chief (role.db id 3) alone, a boss fight whose loss goes on (outcome 1);
# then main label 3 = 1 if it was won, 2 if lost.
proc event3
PUSH_INT 3
PUSH_INT -1
PUSH_INT 1
PUSH_INT 1
CMD presetFight
PUSH_INT 3
CMD getFightWon
JMP_FALSE lost
PUSH_INT 1
CMD_EXT GameState setMainLabel
RET
lost:
PUSH_INT 2
CMD_EXT GameState setMainLabel
RET
# Map changes to "field" (transition(kind, width, height, type, speed, count, slideMode): kind 0 slide,
# 1 stripes, 2 bars; the script waits for each transition).
# Tile at (3,17): a slide closes from the sides, the map changes, a slide opens.
proc event6
PUSH_INT 0
PUSH_INT 240
PUSH_INT 320
PUSH_INT 0
PUSH_INT 3000
PUSH_INT 0
PUSH_INT 0
CMD transition
PUSH_STR "field"
CMD changeMap
PUSH_INT 0
PUSH_INT 240
PUSH_INT 320
PUSH_INT 0
PUSH_INT 3000
PUSH_INT 0
PUSH_INT 1
CMD transition
RET
# Tile at (3,18): a slide closes from all four sides, the map changes, 16 px stripes open.
proc event7
PUSH_INT 0
PUSH_INT 240
PUSH_INT 320
PUSH_INT 2
PUSH_INT 3000
PUSH_INT 0
PUSH_INT 0
CMD transition
PUSH_STR "field"
CMD changeMap
PUSH_INT 1
PUSH_INT 240
PUSH_INT 16
PUSH_INT 0
PUSH_INT 3000
PUSH_INT 11
PUSH_INT 0
CMD transition
RET
# Tile at (3,19): the map changes behind three 80 px bars that narrow; then a timed message for
# 2 seconds, after which main label 12 = 1 shows the script went on.
proc event8
PUSH_STR "field"
CMD changeMap
PUSH_INT 2
PUSH_INT 80
PUSH_INT 320
PUSH_INT 0
PUSH_INT 0
PUSH_INT 3
PUSH_INT 0
CMD transition
PUSH_STR "来到了野外。"
PUSH_INT 2
PUSH_INT 0
CMD startScroll
PUSH_INT 12
PUSH_INT 1
CMD_EXT GameState setMainLabel
RET
# Tile at (8,12): the shop, its counters one after the other (each until the player leaves it): potions
# (physic.db shop group 1), equipment (equip.db groups 1-2), quest items (task.db group 1).
proc event4
PUSH_INT 0
PUSH_INT 1
PUSH_INT 1
CMD openShop
PUSH_INT 3
PUSH_INT 1
PUSH_INT 2
CMD openShop
PUSH_INT 4
PUSH_INT 1
PUSH_INT 1
CMD openShop
RET
# Tile at (8,13): the task giver lists his tasks (openTaskMenu(script, id1, name1, ..., N)); /task.s answers
# the choices.
proc event5
PUSH_STR "task"
PUSH_INT 1
PUSH_STR "收集狼牙"
PUSH_INT 2
PUSH_STR "拜访村长"
PUSH_INT 2
CMD openTaskMenu
RET
# Tile at (16,3): a notice board, the note screen's help page (openNotePage 1, 6 or 7).
proc event9
PUSH_INT 7
CMD openNotePage
RET
