# The map "field" (src/main/resources/map/field.txt), reached from town events 6-8.
# main places the party at (2,2) and plays the field's song; event 0 at (3,4) leads back to town.
proc main
PUSH_INT 2
PUSH_INT 2
CMD setPlace
PUSH_STR "/music/win.mid"
CMD playMusic
RET
# Tile at (3,4): a slide closes from top and bottom, back to town, the slide opens.
proc event0
PUSH_INT 0
PUSH_INT 240
PUSH_INT 320
PUSH_INT 1
PUSH_INT 3000
PUSH_INT 0
PUSH_INT 0
CMD transition
PUSH_STR "town"
CMD changeMap
PUSH_INT 0
PUSH_INT 240
PUSH_INT 320
PUSH_INT 1
PUSH_INT 3000
PUSH_INT 0
PUSH_INT 1
CMD transition
RET
