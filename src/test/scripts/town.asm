# The map "town" (src/main/resources/map/town.txt). main runs on entering the map;
# eventN runs when the hero steps on event tile N or presses fire facing it.
proc main
PUSH_INT 2
PUSH_INT 2
CMD setPlace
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
