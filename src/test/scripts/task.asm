# The task giver's script (event5 of "town" opens its list with openTaskMenu; game2.TaskMenuScreen is the
# handler and runs main for each choice). getSelect 100: the task getTaskId was picked: it is added to the
# task list with its details and shown (setTask); back on that page drops it again. 101: it was accepted
# (left soft on its page): it stays in the task list and the screen closes.
var id
proc main
CMD getSelect
PUSH_INT 100
EQ
JMP_FALSE done
CMD getTaskId
STORE id
LOAD id
PUSH_INT 1
EQ
JMP_FALSE task2
LOAD id
PUSH_STR "收集狼牙"
CMD_EXT Task addTask
LOAD id
PUSH_STR "猎户老张"
PUSH_STR "带回三颗狼牙"
PUSH_STR "村外的野狼越来越多了。打败它们，带回三颗狼牙给猎户老张，他会付给你报酬。"
CMD_EXT Task setInfo
LOAD id
PUSH_STR "带回三颗狼牙"
PUSH_INT 320
PUSH_INT 3
PUSH_STR "100两"
CMD_EXT Task setTaskNeed
JMP show
task2:
LOAD id
PUSH_STR "拜访村长"
CMD_EXT Task addTask
LOAD id
PUSH_STR "猎户老张"
PUSH_STR "去见村长"
PUSH_STR "村长有事相托，请到村子北边去见他。"
CMD_EXT Task setInfo
LOAD id
PUSH_STR "与村长交谈"
PUSH_INT 200
PUSH_INT 0
PUSH_STR "止血草"
CMD_EXT Task setTaskNeed
show:
LOAD id
CMD setTask
done:
RET
