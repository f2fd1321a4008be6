# The note screen (game2.NoteScene, opened by GameMain as /note.s; NoteScene is the handler).
# main: runs for the page getSelect names: 102 closes the page view (key 3 or right soft), 1, 6, 7 the map's
# pages (from the page view, which key 3 opens on the map), 9 the revive offer after a lost fight,
# 10 the level-limit offer (left soft on the limit dialog), 15 a hero without a special skill (in a fight).
# setNoteString(text, smsMoney, smsTime) then setNoteState(page) shows a page ("/n" breaks a line).
# send: left soft on a page (getSelect 100) buys it by SMS on pages 1, 9 and 10; right soft (101) goes back:
# to the map for a page opened there (getIsAtMap), else to the page view (the fight handles page 9 itself).
# A purchase goes on only once the send has finished and getSendResult is true: an unpaid send shows
# that it failed, and fire goes back to the page (getSendState after beginSend), granting nothing.
# Paid: page 9 revives (setIsRevival), pages 1 and 10 lift the level limit (setSendNoteCount 0 = none).
proc main
CMD getSelect
PUSH_INT 102
EQ
JMP_FALSE page1
CMD returnMap
RET
page1:
CMD getSelect
PUSH_INT 1
EQ
JMP_FALSE page6
PUSH_STR "开通等级/n /n您的角色最高只能升到15级。发送一条短信即可解除等级限制，继续升级。/n /n资费2元，由运营商代收。/n /n左软键：发送短信/n右软键：返回"
PUSH_INT 2
PUSH_INT 1
CMD setNoteString
PUSH_INT 1
CMD setNoteState
RET
page6:
CMD getSelect
PUSH_INT 6
EQ
JMP_FALSE page7
PUSH_STR "资费说明/n /n开通等级：2元，发送一条短信。/n战斗复活：2元，发送一条短信。/n /n费用由运营商代收，短信发送成功后生效。/n /n右软键：返回"
PUSH_INT 2
PUSH_INT 1
CMD setNoteString
PUSH_INT 6
CMD setNoteState
RET
page7:
CMD getSelect
PUSH_INT 7
EQ
JMP_FALSE page9
PUSH_STR "游戏帮助/n /n方向键：移动或选择/n确定键：确认/n左软键、右软键、1键：游戏菜单/n3键：短信页面/n7键：任务/n /n右软键：返回"
PUSH_INT 2
PUSH_INT 1
CMD setNoteString
PUSH_INT 7
CMD setNoteState
RET
page9:
CMD getSelect
PUSH_INT 9
EQ
JMP_FALSE page10
PUSH_STR "战斗失败/n /n发送一条短信即可让全体队员满状态复活，重新战斗。/n /n资费2元，由运营商代收。/n /n左软键：发送短信/n右软键：放弃"
PUSH_INT 2
PUSH_INT 1
CMD setNoteString
PUSH_INT 9
CMD setNoteState
RET
page10:
CMD getSelect
PUSH_INT 10
EQ
JMP_FALSE page15
PUSH_STR "开通等级/n /n已达到等级限制。发送一条短信即可解除等级限制，继续升级。/n /n资费2元，由运营商代收。/n /n左软键：发送短信/n右软键：返回"
PUSH_INT 2
PUSH_INT 1
CMD setNoteString
PUSH_INT 10
CMD setNoteState
RET
page15:
PUSH_STR "该角色尚未习得绝技。/n /n右软键：返回"
PUSH_INT 2
PUSH_INT 1
CMD setNoteString
PUSH_INT 15
CMD setNoteState
RET
proc send
CMD getSelect
PUSH_INT 101
EQ
JMP_FALSE buy
CMD getIsAtMap
JMP_FALSE notMap
CMD returnMap
RET
notMap:
CMD getNoteState
PUSH_INT 9
EQ
JMP_TRUE done
PUSH_INT 0
CMD setNoteState
done:
RET
buy:
CMD getNoteState
PUSH_INT 9
EQ
JMP_TRUE sms
CMD getNoteState
PUSH_INT 1
EQ
JMP_TRUE sending
CMD getNoteState
PUSH_INT 10
EQ
JMP_TRUE sending
# Nothing to buy on this page: it stays, and takes keys again.
CMD getNoteState
CMD setNoteState
RET
sending:
PUSH_STR "正在发送短信，请稍候……"
CMD beginSend
PUSH_INT 20
CMD setNoteState
sms:
PUSH_STR "KT"
PUSH_STR "10660000"
CMD sendSMS
CMD getSendResult
JMP_FALSE unpaid
CMD getNoteState
PUSH_INT 9
EQ
JMP_FALSE levels
PUSH_INT 1
CMD setIsRevival
PUSH_STR "短信发送成功，全体队员已复活。按任意键重新战斗。"
CMD toNoteCue
PUSH_INT 12
CMD setNoteState
RET
levels:
PUSH_INT 0
CMD setSendNoteCount
PUSH_STR "短信发送成功，等级限制已解除。按确定键返回。"
CMD toNoteCue
PUSH_INT 14
CMD setHintState
PUSH_INT 5
CMD setNoteState
RET
# The failure shows as a cue (state 5); fire goes back to the page (the hint state).
unpaid:
PUSH_STR "短信发送失败，未能开通。按确定键返回。"
CMD toNoteCue
CMD getNoteState
PUSH_INT 20
EQ
JMP_FALSE stay
CMD getSendState
CMD setHintState
JMP cue
stay:
CMD getNoteState
CMD setHintState
cue:
PUSH_INT 5
CMD setNoteState
RET
