/*
 * Runs a script-driven note screen as a state machine. Key presses in update(), or a type-1 action
 * in onAction(), store a code in selected and start a script scene through enterScene(). The
 * script then reads and sets this object's fields by naming commands to onCommand(), which is how
 * it changes state, queues a send or returns to the map. update() reads input for the current
 * state and paint() draws it, and both switch on the same state codes. needRefresh gates input, so
 * keys are ignored from the moment a scene starts until the script hands control back.
 */
package game2;

import KGame.GameCanvas;
import KGame.Graphics;
import app.menu.InfoPanel;
import app.menu.MenuScreen;
import javax.microedition.lcdui.Font;
import script.Animator;
import script.CommandHandler;
import ui.CommandListener;
import ui.TextLabel;

public final class NoteScene implements CommandListener, CommandHandler
{
    /**
     * Starts with needRefresh true so the first update() reads keys, and with no send result.
     * sceneName names the script that enterScene opens.
     */
    public NoteScene( GameMain gameMain, String sceneName )
    {
        this.sceneName = sceneName;
        this.gameMain = gameMain;
        this.needRefresh = true;
        this.sendResult = false;
    }

    /**
     * Goes back to the list page in state 0 with the first entry selected and input enabled.
     * pageView must be non-null here.
     */
    public final void reset()
    {
        this.isAtMap = false;
        this.pageView.selectAt( 0 );
        this.state = 0;
        this.needRefresh = true;
    }

    public final int getState()
    {
        return this.state;
    }

    /**
     * The animator stored here is resumed once by leaveMap() and then dropped.
     */
    public final void setCallback( Animator s )
    {
        this.callback = s;
    }

    /**
     * Opens a new script for sceneName with this object as its command handler, replacing any
     * earlier sender, and calls the named entry. needRefresh is cleared first so that update()
     * stops reading keys until the script sets it again.
     */
    private void enterScene( String scene )
    {
        this.needRefresh = false;
        this.sender = GameMain.openScript( this.sceneName, this );
        this.sender.call( scene, false );
    }

    public final void update()
    {
        // While a send is pending and its key is set, this block runs every frame and returns
        // before any key handling. A match with pendingContent clears the pending pair. Otherwise
        // the pair is cleared only if persistent, so a non-persistent pair is handled again next
        // frame. Both paths finish sender and set needRefresh; only a match is a successful send.
        if ( this.pendingSend != null && this.pendingSend.key != null )
        {
            if ( this.pendingSend.key.equals( this.pendingContent ) ) {
                this.sender.setRunning( true );
                this.sendResult = true;
                this.needRefresh = true;
                this.pendingSend = null;
                this.pendingContent = null;
                return;
            }
            this.sender.setRunning( true );
            this.sendResult = false;
            this.needRefresh = true;
            if ( this.pendingSend.persistent )
            {
                this.pendingSend = null;
                this.pendingContent = null;
            }
            return;
        }
        // Input is read only while needRefresh is true. enterScene clears it, so keys are ignored
        // until the script calls setNoteState or returnMap, a pending send completes, or reset runs.
        if ( this.needRefresh )
        {
            switch ( this.state )
            {
                case 0:
                    // Either key mask starts the main script with selection 102, and pageView
                    // still handles keys in the same frame.
                    if ( GameCanvas.isKeyPressed( 0x80000 ) || GameCanvas.isKeyPressed( 16 ) ) {
                        this.selected = 102;
                        enterScene( "main" );
                    }
                    this.pageView.handleKeys();
                    return;
                case 1:
                case 2:
                case 3:
                case 4:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 13:
                case 15:
                    // Each press scrolls by one lineHeight. Scrolling down needs paint() to have
                    // found text past the panel bottom. Scrolling up needs the text to be scrolled
                    // already, so scrollOffset never rises above 0.
                    if ( this.textOverflow && GameCanvas.isKeyPressed( 0x4200 ) ) {
                        this.scrollOffset -= this.lineHeight;
                    }
                    if ( this.scrollOffset < 0 && GameCanvas.isKeyPressed( 0x2008 ) ) {
                        this.scrollOffset += this.lineHeight;
                    }
                    // The codes 100 and 101 tell the send script which key was pressed, and it
                    // reads them through getSelect.
                    if ( GameCanvas.isKeyPressed( 0x40000 ) ) {
                        this.selected = 100;
                        enterScene( "send" );
                    }
                    if ( GameCanvas.isKeyPressed( 0x80000 ) ) {
                        this.selected = 101;
                        enterScene( "send" );
                        return;
                    }
                    return;
                case 5:
                    // hintState, set by the script, picks the next state, and the value 14 leaves
                    // the scene instead.
                    if ( GameCanvas.isKeyPressed( 0x20040 ) ) {
                        if ( this.hintState == 14 )
                        {
                            leaveMap();
                            return;
                        }
                        this.state = this.hintState;
                        return;
                    }
                    return;
                case 11:
                    // Selection 10 starts the main script from the dialog. textOverflow is cleared
                    // because the dialog has no scrolled text.
                    if ( GameCanvas.isKeyPressed( 0x40000 ) ) {
                        this.selected = 10;
                        this.textOverflow = false;
                        enterScene( "main" );
                    }
                    if ( GameCanvas.isKeyPressed( 0x80000 ) ) {
                        leaveMap();
                        return;
                    }
                    return;
                case 12:
                    // State 12 shows note but takes no input.
                    return;
                case 20:
                    // beginSend sets this flag. The first frame in state 20 with input allowed
                    // resumes sender exactly once.
                    if ( this.sending )
                    {
                        this.sender.setRunning( true );
                        this.sending = false;
                        return;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * The steps run in this order: switch to the map, wake the waiting caller, then drop
     * references. State 30 has no case in update() or paint(), so the scene neither draws nor
     * reads keys until another method changes state.
     */
    private void leaveMap()
    {
        GameMain.exitToMap();
        if ( this.callback != null )
        {
            this.callback.setRunning( true );
        }
        this.callback = null;
        releaseResources();
        this.state = 30;
    }

    /**
     * Only type == 1 in state 0 is acted on. id becomes the selection that the script
     * reads through getSelect.
     */
    public final void onAction( int type, int id, int param )
    {
        switch ( this.state )
        {
            case 0:
                if ( type == 1 )
                {
                    this.selected = id;
                    this.textOverflow = false;
                    enterScene( "main" );
                    return;
                }
            default:
        }
    }

    /**
     * enterPage6, enterPage1 and enterPage7 keep the current state and mark the scene as opened
     * from the map, which the script reads through getIsAtMap.
     */
    public final void enterPage6()
    {
        this.isAtMap = true;
        this.selected = 6;
        this.textOverflow = false;
        enterScene( "main" );
    }

    public final void enterPage1()
    {
        this.isAtMap = true;
        this.selected = 1;
        this.textOverflow = false;
        enterScene( "main" );
    }

    public final void enterPage7()
    {
        this.isAtMap = true;
        this.selected = 7;
        this.textOverflow = false;
        enterScene( "main" );
    }

    /**
     * Stores the role for getFightRoleId. State 30 means nothing is drawn and no input is read
     * while the main script runs with selection 15.
     */
    public final void startFight( int role )
    {
        this.state = 30;
        this.fightRoleId = role;
        this.isAtMap = false;
        this.selected = 15;
        this.textOverflow = false;
        enterScene( "main" );
    }

    /**
     * Works like startFight, but with selection 9 and no role.
     */
    public final void enterPage9()
    {
        this.isAtMap = false;
        this.state = 30;
        this.selected = 9;
        this.textOverflow = false;
        enterScene( "main" );
    }

    /**
     * Builds the dialog and switches to state 11, and paint() sizes that state's box from
     * textHeight.
     */
    public final void showLevelLimitDialog()
    {
        this.isAtMap = true;
        String info = "\u5df2\u8fbe\u5230\u7b49\u7ea7\u9650\u5236\uff0c\u60a8\u662f\u5426\u5f00\u901a\uff1f";
        this.dialog = new InfoPanel();
        int textWidth = 0;
        TextLabel message = new TextLabel();
        message.setAltText( info );
        message.setColor( 0xFFFFFF3A );
        message.setPosition( 55, 96 );
        message.setStyle( 1 | 0x4 | 0x80 );
        this.dialog.add( message );
        this.state = 11;
        Font font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
        this.textHeight = 0;
        char[] chars = info.toCharArray();
        // measure how tall the wrapped message becomes
        for ( int i = 0; i < chars.length; i++ )
        {
            // textHeight counts only the extra wrapped lines, because the first line adds nothing;
            // paint() adds the base height. Example: with 12-pixel characters, 11 of them reach
            // 132 and the 12th reaches 144, which is at least 133, so one font height is added and
            // the width restarts at 12 for that character.
            textWidth += font.charWidth( chars[i] );
            if ( textWidth >= 133 )
            {
                this.textHeight += font.getHeight();
                textWidth = font.charWidth( chars[i] );
            }
        }
    }

    /**
     * These calls only drop the references; nothing else is closed.
     */
    public final void releaseResources()
    {
        this.sender = null;
        this.note = null;
        this.dialog = null;
        this.backImage = null;
    }

    /**
     * Scripts must push arguments so that the pops here take them in the order shown. A command
     * name that matches none of these branches is ignored.
     */
    public final void onCommand( Animator run, String command )
    {
        if ( command.equals( "sendSMS" ) )
        {
            // Pauses the calling script until update() resolves the pending send. The first string
            // popped is phoneNumber and the second is content. If a pending pair already exists it
            // is kept, and only pendingContent changes, which the next update() compares with the
            // kept pair's key.
            run.setRunning( false );
            this.phoneNumber = run.popString();
            this.content = run.popString();
            sendTime = System.currentTimeMillis();
            this.pendingContent = this.content;
            if ( this.pendingSend == null ) {
                this.pendingSend = new PairTable( this.phoneNumber, this.pendingContent );
            }
            return;
        }
        if ( command.equals( "setNoteString" ) )
        {
            int statex = 0;
            // The first int popped becomes smsTime and the second becomes smsMoney, so the script
            // pushes the text, then the money, then the time.
            int max = run.popInt();
            statex = run.popInt();
            this.noteText = run.popString();
            this.smsMoney = statex;
            this.smsTime = max;
            return;
        }
        if ( command.equals( "getSMSMoney" ) )
        {
            run.pushInt( this.smsMoney );
            return;
        }
        if ( command.equals( "getSMSTime" ) )
        {
            run.pushInt( this.smsTime );
            return;
        }
        if ( command.equals( "getNoteState" ) )
        {
            run.pushInt( this.state );
            return;
        }
        if ( command.equals( "setNoteState" ) )
        {
            // Pauses the script and re-enables input in the new state.
            this.state = run.popInt();
            run.setRunning( false );
            this.needRefresh = true;
            return;
        }
        if ( command.equals( "toNoteCue" ) )
        {
            String text = run.popString();
            this.note = new MenuScreen();
            this.note.showMessage( text );
            return;
        }
        if ( command.equals( "getSendNoteCount" ) )
        {
            run.pushInt( GameMain.staticLevelLimit );
            return;
        }
        if ( command.equals( "setSendNoteCount" ) )
        {
            // The count is stored as a static in GameMain, and reloadSettings runs after every
            // write.
            int cnt = run.popInt();
            GameMain.staticLevelLimit = cnt;
            GameMain.reloadSettings();
            return;
        }
        if ( command.equals( "getSendResult" ) )
        {
            run.pushBoolean( this.sendResult );
            return;
        }
        if ( command.equals( "setHintState" ) )
        {
            this.hintState = run.popInt();
            return;
        }
        if ( command.equals( "setIsAtMap" ) )
        {
            this.isAtMap = run.popBoolean();
            return;
        }
        if ( command.equals( "getSendState" ) )
        {
            run.pushInt( this.sendState );
            return;
        }
        if ( command.equals( "setIsRevival" ) )
        {
            this.isRevival = run.popBoolean();
            return;
        }
        if ( command.equals( "getSelect" ) )
        {
            run.pushInt( this.selected );
            return;
        }
        if ( command.equals( "returnMap" ) )
        {
            // The script is paused before leaving. needRefresh is set afterwards so input is read
            // again on the next update.
            run.setRunning( false );
            leaveMap();
            this.needRefresh = true;
            return;
        }
        if ( command.equals( "beginSend" ) )
        {
            // The state the send began in is saved so the script can read it with getSendState.
            // State 20 then draws note until update() resumes sender.
            String text = run.popString();
            this.note = new MenuScreen();
            this.note.showMessage( text );
            this.sendState = this.state;
            this.state = 20;
            this.sending = true;
            return;
        }
        if ( command.equals( "getIsAtMap" ) )
        {
            run.pushBoolean( this.isAtMap );
            return;
        }
        if ( command.equals( "getFightRoleId" ) )
        {
            run.pushInt( this.fightRoleId );
            return;
        }
        if ( command.equals( "clearNote" ) )
        {
            releaseResources();
            return;
        }
    }

    public final void paint( Graphics graphic )
    {
        switch ( this.state )
        {
            case 0:
                this.pageView.paint( graphic );
                return;
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 13:
            case 15:
                // Draws the frame and two button labels at the bottom, then wraps noteText into
                // the 220-pixel panel starting at y 50, shifted by scrollOffset. noteText must
                // have been set by setNoteString before these states are drawn.
                int width = GameCanvas.getScreenWidth();
                int height = GameCanvas.getScreenHeight();
                GameMain.menuBoxOutline.paint( graphic, 0, 0, width, height );
                // Each clip shows one 25 by 13 slice of menuLabels. Drawing the image 156 (then 65)
                // pixels higher puts that image row at the clipped spot.
                graphic.setClip( 15, height - 23, 25, 13 );
                graphic.drawImage( GameMain.menuLabels, 15, height - 23 - 156, 0 );
                graphic.setClip( 200, height - 23, 25, 13 );
                graphic.drawImage( GameMain.menuLabels, 200, height - 23 - 65, 0 );
                graphic.setClip( 0, 0, width, height );
                Font font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
                // lineWidth leaves 20 pixels on each side, matching the x of 20 where lines are
                // drawn. Example: a 240-pixel screen gives 200.
                this.lineWidth = GameCanvas.getScreenWidth() - 40;
                this.lineHeight = font.getHeight() + 1;
                int length = this.noteText.length();
                int rowWidth = 0;
                int lineStart = 0;
                int offsetY = 0;
                // scrollOffset is zero or negative, so a scrolled page starts above the clip top
                // and its first rows are hidden.
                int baseY = 50 + this.scrollOffset;
                this.panelHeight = 220;
                // visibleLines is how many rows fit in the 220-pixel panel. A font 13 pixels high
                // gives lineHeight 14, and 220 / 14 = 15 rows.
                int visibleLines = this.panelHeight / this.lineHeight;
                graphic.setClip( 0, 50, GameCanvas.getScreenWidth(), this.panelHeight );
                graphic.setColor( -1 );
                for ( int i = 0; i < length; i++ )
                {
                    // "/n" in the note text starts a new line
                    if ( i < length - 1 && this.noteText.substring( i, i + 2 ).equals( "/n" ) )
                    {
                        // The loop steps past the marker's second character, so neither is drawn.
                        graphic.drawSubstring( this.noteText, lineStart, i - lineStart, 20, baseY + offsetY, 0 );
                        lineStart = ++i + 1;
                        offsetY += this.lineHeight;
                        rowWidth = 0;
                        continue;
                    }
                    rowWidth += font.stringWidth( this.noteText.substring( i, i + 1 ) );
                    if ( rowWidth >= this.lineWidth )
                    {
                        // The character that crossed lineWidth is not drawn on this line. It
                        // starts the next line, and its width seeds rowWidth.
                        graphic.drawSubstring( this.noteText, lineStart, i - lineStart, 20, baseY + offsetY, 0 );
                        lineStart = i;
                        offsetY += this.lineHeight;
                        rowWidth = font.stringWidth( this.noteText.substring( i, i + 1 ) );
                    }
                    // The last character closes the final line and is drawn with it. Text ending
                    // in "/n" finishes in the marker branch instead, so nothing extra is drawn.
                    // Empty text draws nothing and leaves offsetY at 0.
                    if ( i == length - 1 )
                    {
                        graphic.drawSubstring( this.noteText, lineStart, i - lineStart + 1, 20, baseY + offsetY, 0 );
                    }
                }
                graphic.resetClip();
                if ( this.scrollOffset < 0 )
                {
                    // An up arrow above the panel shows that the text is scrolled.
                    graphic.drawImage( GameMain.upArrow, GameCanvas.getScreenWidth() / 2, 45, 33 );
                }
                // offsetY is a pixel offset, not a line count. With lineHeight 14 the text
                // overflows once its last line starts 210 or more pixels below the scrolled top.
                // The flag set here is what allows scrolling down in update().
                if ( offsetY + this.scrollOffset >= this.lineHeight * visibleLines )
                {
                    this.textOverflow = true;
                    graphic.drawImage( GameMain.downArrow, GameCanvas.getScreenWidth() / 2, 55 + this.panelHeight, 17 );
                    return;
                }
                this.textOverflow = false;
                return;
            case 5:
                this.note.paint( graphic );
                return;
            case 11:
                // The box grows with textHeight. The two button labels sit 36 pixels below the
                // base position plus the wrapped height and use the same menuLabels slices as the
                // note page.
                GameMain.menuBox.paint( graphic, 48, 90, 144, this.textHeight + 52, 1 );
                graphic.setClip( 60, 88 + this.textHeight + 36, 25, 13 );
                graphic.drawImage( GameMain.menuLabels, 60, 88 + this.textHeight + 36 - 156, 0 );
                graphic.setClip( 155, 88 + this.textHeight + 36, 25, 13 );
                graphic.drawImage( GameMain.menuLabels, 155, 88 + this.textHeight + 36 - 65, 0 );
                graphic.setClip( 0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight() );
                this.dialog.paintAll( graphic );
                return;
            case 12:
                this.note.paint( graphic );
                return;
            case 20:
                this.note.paint( graphic );
                break;
            default:
                break;
        }
    }

    public static long sendTime = 0L;
    private boolean sendResult = false;
    public boolean isRevival = false;
    /**
     * State codes: 0 is the list, 1 to 4, 6 to 10, 13 and 15 are text pages, 5 and 12 draw note,
     * 11 is the dialog, 20 is sending and 30 draws nothing.
     */
    private int state = 0;
    private int sendState = 0;
    /**
     * This is the state that case 5 moves to, or 14 to leave the map.
     */
    private int hintState = 0;
    private boolean isAtMap = false;
    /**
     * While this is true, update() reads keys. enterScene clears it, and setNoteState, returnMap,
     * a resolved send and reset set it again.
     */
    private boolean needRefresh = false;
    MenuScreen pageView;
    private MenuScreen note;
    private InfoPanel dialog;
    private int textHeight;
    private GameMain gameMain;
    Animator sender;
    private Animator callback;
    private String sceneName;
    private String phoneNumber;
    private String content;
    private int smsMoney = 2;
    private int smsTime = 1;
    private int lineHeight;
    private String noteText;
    /**
     * The scroll rules keep this at zero or at a negative multiple of lineHeight.
     */
    private int scrollOffset;
    private int lineWidth;
    private boolean textOverflow;
    private boolean sending;
    private int selected;
    KGame.Image backImage;
    int posX;
    int posY;
    private int panelHeight;
    private int fightRoleId;
    /**
     * sendSMS creates this only when it is null. update() clears it when the key matches, or after
     * a mismatch when the pair is persistent.
     */
    private PairTable pendingSend;
    private String pendingContent;
}
