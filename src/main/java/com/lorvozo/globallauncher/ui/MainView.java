/*
 * Draws the main launcher screen on a Canvas: an optional teaser strip, shortcut rows from the
 * controller's live data below it, and, depending on mode, a scroll bar, an alert box or an
 * animated loading sprite. keyPressed moves selectedItem, topItem and topOffset, and paint
 * positions every row from them; selectedItem -1 means the teaser. The 1, 3, 7 and 9 keys and
 * left/right also feed a key buffer that can trigger a master reset or the escape screen. update
 * recomputes the static row count and sizes from live data and resets the scroll, and
 * setMode(MODE_LIST) calls it. setMode also starts and stops an Animator thread that steps the
 * loader sprite while loading.
 */
package com.lorvozo.globallauncher.ui;

import com.lorvozo.globallauncher.Controller;
import com.lorvozo.globallauncher.model.InstantLauncherData;
import com.lorvozo.globallauncher.model.Item;
import com.lorvozo.globallauncher.model.Shortcut;
import com.lorvozo.globallauncher.model.Strip;
import com.lorvozo.globallauncher.util.Log;
import com.lorvozo.globallauncher.util.StringTokenizer;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class MainView extends Canvas {

    /**
     * Modes set by setMode and closeAlert; paint and keyPressed branch on them, and in MODE_ALERT
     * FIRE is the only key that does anything.
     */
    public static final int MODE_LIST = 0;
    public static final int MODE_ALERT = 1;
    public static final int MODE_DELETE = 2;
    public static final int MODE_LOADING = 3;
    /**
     * Alert kinds stored by showAlert and returned by getAlertType; this class stores them but
     * never branches on them.
     */
    public static final int TYPE_ALERT_ROAMING = 0;
    public static final int TYPE_ALERT_MAX_SIZE = 1;
    public static final int TYPE_ALERT_RESET_CONFIRM = 2;
    
    public static final Command COMMAND_RUN = new Command("Run!", Command.SCREEN, 1);
    
    /**
     * The game-action order right, left, left, right, right, left; checkEscapeSequence compares
     * the buffer against it.
     */
    private static final String ESCAPE_SEQUENCE = "><<>><";
    /**
     * Typed as 7, 1, 7, 3, 9. keyPressed records no digits other than 1, 3, 7 and 9, so these are
     * enough.
     */
    private static final String RESET_SEQUENCE = "71739";
    
    /**
     * As an RGB value, 0xFF is pure blue. It colors the selected shortcut title and the alert's OK
     * label.
     */
    private static final int HIGHLIGHT_COLOR = 0xFF;
    
    /**
     * Holds the keys typed so far. checkEscapeSequence empties it once it stops being a prefix of
     * RESET_SEQUENCE or ESCAPE_SEQUENCE, or once either is complete.
     */
    private StringBuffer buffer = new StringBuffer();
    /**
     * Static, so every MainView shares it. update sets it to the shortcut count, which leaves out
     * the teaser. Every scroll test compares it with viewSize.
     */
    private static int ITEM_COUNT;
    /**
     * Each shortcut row is 25 px tall; row i starts at topOffset + 25*i.
     */
    private static final int CELL_SIZE = 25;
    /**
     * The scroll bar is a strip this wide on the right edge. While the bar shows, right-aligned
     * text moves left by this amount.
     */
    private static final int BAR_WIDTH = 8;
    /**
     * The thumb is drawn 1 px inside the 8-px bar, so its 6 px fit within the bar's border.
     */
    private static final int CURSOR_WIDTH = 6;
    /**
     * Set by update to 1 + height / rows, with two extra rows counted when a teaser exists. For
     * example, 320 px and 10 shortcuts give 33, or 27 with a teaser.
     */
    private static int BAR_CURSOR_HEIGHT;
    /**
     * Set by update to 2 plus the pixels left over after whole cells; height 320 gives 2 + 320 %
     * 25 = 22. Scrolled views subtract it from topOffset, shifting the rows up by that many extra
     * pixels.
     */
    private static int MARGIN = 0;
    /**
     * Index of the highlighted shortcut, or -1 when the teaser is highlighted, which requires a
     * teaser to be present.
     */
    private int selectedItem;
    /**
     * Index of the first shortcut scrolled into view; each scroll step recomputes topOffset from
     * it.
     */
    private int topItem;
    /**
     * Number of whole cells that fit the canvas height; 320 / 25 gives 12.
     */
    private int viewSize;
    private boolean full;
    /**
     * Vertical shift applied to every row. A value of 50 leaves a 50-px band for the teaser, which
     * is drawn at topOffset - 50, and negative values scroll rows up past the top edge.
     */
    private int topOffset = 0;
    private int lastKey;
    private Font font;
    private Font fontBold;
    private Font fontBig;
    private String alertMessage;
    /**
     * Wrapped alert lines built by showAlert; the elements are StringBuffers, and paint draws them
     * through toString.
     */
    private Vector alertMessageRows;
    private Image fade;
    private Image cancelIcon;
    private Image background;
    private int mode = MODE_LIST;
    private int alertType = TYPE_ALERT_ROAMING;
    private Controller controller;
    /**
     * A sprite of 31x31 frames, created lazily by initLoaderSprite when the first Animator is
     * built.
     */
    private Sprite loadingSprite;
    /**
     * Non-null only while in MODE_LOADING; setMode and dispose halt it and drop the reference.
     */
    private Animator animator;
    
    public MainView(Controller controller) {
        // The controller supplies the live data and receives selections, alert confirmations and
        // escape-sequence actions.
        this.controller = controller;
        init();
    }
    
    /**
     * Each image is loaded once. A missing resource is logged and leaves its field null, and paint
     * then uses a white fill instead of the background and skips the fade.
     */
    private void init() {
        // Non-full-screen mode keeps the system title and command area, where the BACK command
        // appears.
        setFullScreenMode(false);
        
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fontBig = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        
        if (fade == null) {
            try {
                fade = Image.createImage("/fade.png");
            } catch (IOException e) {
                Log.log(e);
            }
        }
        if (cancelIcon == null) {
            try {
                cancelIcon = Image.createImage("/cancel.png");
            } catch (Exception e) {
                Log.log(e);
            }
        }
        if (background == null) {
            try {
                background = Image.createImage("/images/background.png");
            } catch (Exception e) {
                Log.log(e);
            }
        }
    }
    
    public void paint(Graphics g) {
        // draw loading screen if mode is set
        if (mode == MODE_LOADING) {
            // The loading screen is only a white fill plus the current sprite frame; the list is
            // not drawn beneath it.
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, getWidth(), getHeight());
            if (loadingSprite != null) {
                loadingSprite.paint(g);
            }
        } else {
            // x and y stay 0, so every row's position comes from topOffset and CELL_SIZE alone.
            int x = 0, y = 0, index = 0;

            int anchor = Graphics.TOP | Graphics.LEFT;

            g.setFont(font);
            if (background != null) {
                g.drawImage(background, x, y, anchor);
            } else {
                g.setColor(0x00FFFFFF);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        
            // Everything below reads from live data, so it must be available before any
            // non-loading repaint.
            InstantLauncherData liveData = controller.getLiveData();

            // Teaser
            if (liveData.getTeaser() != null) {
                // draw image (selected item -1 is the teaser)
                if (selectedItem == -1 && liveData.getTeaser().getStrip().getImgDwl() != null) {
                    // At topOffset 50 the teaser starts at the top edge. While the teaser is
                    // selected, its getImgDwl image, if present, replaces getImg.
                    g.drawImage(liveData.getTeaser().getStrip().getImgDwl(), x, y + topOffset - 50, anchor);
                } else if (liveData.getTeaser().getStrip().getImg() != null) {
                    g.drawImage(liveData.getTeaser().getStrip().getImg(), x, y + topOffset - 50, anchor);
                }

                // draw text
                if (liveData.getTeaser().getStrip().getType() == Strip.TYPE_TEASER_IMAGE_TEXT ||
                        liveData.getTeaser().getStrip().getType() == Strip.TYPE_TEASER_TEXT) {
                    // This Item is the imported model class, not the lcdui one; its align value
                    // selects the text placement below.
                    Item item = liveData.getTeaser().getStrip();

                    if (item.getTitle() != null) {
                        g.setColor(item.getTitleColor());
                        g.setFont(fontBig);
                        switch (item.getAlign()) {
                            case Item.ALIGN_LEFT: // text right aligned
                                // While the scroll bar shows, the right anchor moves left by
                                // BAR_WIDTH so the title doesn't overlap it.
                                if (ITEM_COUNT > viewSize) {
                                    g.drawString(item.getTitle(), getWidth() - BAR_WIDTH - 5, y + 3 + topOffset - 50, Graphics.TOP | Graphics.RIGHT);
                                } else {
                                    g.drawString(item.getTitle(), getWidth() - 5, y + 3 + topOffset - 50, Graphics.TOP | Graphics.RIGHT);
                                }
                                break;
                            case Item.ALIGN_RIGHT: // text left aligned
                                g.drawString(item.getTitle(), 5, y + 3 + topOffset - 50, anchor);
                                break;
                        }
                        // back to the small font of the body and the shortcut titles
                        g.setFont(font);
                    }
                    // The body is drawn 21 px below the title; at topOffset 50 the title is at y 3
                    // and the body at y 24. Align values other than the two cases draw no text.
                    if (item.getBody() != null) {
                        g.setColor(item.getBodyColor());
                        g.setFont(font);
                        switch (item.getAlign()) {
                        case Item.ALIGN_LEFT: // text right aligned
                             if (ITEM_COUNT > viewSize) {
                                g.drawString(item.getBody(), getWidth() - BAR_WIDTH - 5, y + 24 + topOffset - 50, Graphics.TOP | Graphics.RIGHT);
                            } else {
                                g.drawString(item.getBody(), getWidth() - 5, y + 24 + topOffset - 50, Graphics.TOP | Graphics.RIGHT);
                            }
                            break;
                        case Item.ALIGN_RIGHT: // text left aligned
                            g.drawString(item.getBody(), 5, y + 24 + topOffset - 50, anchor);
                            break;
                        }
                    }
                }            
            }
            
            // Shortcuts
            for (index = 0; index < liveData.getShortcutCount(); index++) {
                // shortcut image
                if ((liveData.getShortcut(index).getType() == Shortcut.TYPE_LINK_IMAGE ||
                        liveData.getShortcut(index).getType() == Shortcut.TYPE_LINK_IMAGE_TEXT) &&
                        liveData.getShortcut(index).getImg() != null) {
                    // The selected row prefers its getImgDwl image. In delete mode it also gets a
                    // cancel icon at x 112, unless isLOCAL_flexed is true.
                    if (index == selectedItem) {
                        if (liveData.getShortcut(index).getImgDwl() != null) {
                            g.drawImage(liveData.getShortcut(index).getImgDwl(), x, y + topOffset + CELL_SIZE*index, anchor);
                        } else {
                            g.drawImage(liveData.getShortcut(index).getImg(), x, y + topOffset + CELL_SIZE*index, anchor);
                        }
                        if (mode == MODE_DELETE && !liveData.getShortcut(index).isLOCAL_flexed()) {
                            g.drawImage(cancelIcon, x + 112, y + topOffset + CELL_SIZE*index + 4, anchor);
                        }
                    } else {
                        g.drawImage(liveData.getShortcut(index).getImg(), x, y + topOffset + CELL_SIZE*index, anchor);
                    }
                }

                // background for online shortcuts
                if (liveData.getShortcut(index).getType() == Shortcut.TYPE_LINK_TEXT) {
                    // Text rows get a solid 240-px band. Image and image-text rows draw an image,
                    // and image-text and text rows draw a title.
                    g.setColor(liveData.getShortcut(index).getBgColor());
                    // Row top is topOffset + 25*index, so at topOffset 0 index 3 fills y 75 to
                    // 100.
                    g.fillRect(0, y + topOffset + CELL_SIZE*index, 240, CELL_SIZE);
                }

                // shortcut text
                if ((liveData.getShortcut(index).getType() == Shortcut.TYPE_LINK_TEXT ||
                        liveData.getShortcut(index).getType() == Shortcut.TYPE_LINK_IMAGE_TEXT) &&
                        liveData.getShortcut(index).getTitle() != null) {
                    // The selected title is recolored only when the row has no getImgDwl image;
                    // otherwise the row keeps its own title color.
                    if (index == selectedItem && liveData.getShortcut(index).getImgDwl() == null)
                        g.setColor(HIGHLIGHT_COLOR);
                    else
                        g.setColor(liveData.getShortcut(index).getTitleColor());
                    switch (liveData.getShortcut(index).getAlign()) {
                        case Item.ALIGN_LEFT: // text right aligned
                            if (ITEM_COUNT > viewSize) {
                                g.drawString(liveData.getShortcut(index).getTitle(), getWidth() - BAR_WIDTH - 5, y + 3 + topOffset + CELL_SIZE*index, Graphics.TOP | Graphics.RIGHT);
                            } else {
                                g.drawString(liveData.getShortcut(index).getTitle(), getWidth() - 5, y + 3 + topOffset + CELL_SIZE*index, Graphics.TOP | Graphics.RIGHT);
                            }
                            break;
                        case Item.ALIGN_RIGHT: // text left aligned
                            g.drawString(liveData.getShortcut(index).getTitle(), 5, y + 3 + topOffset + CELL_SIZE*index, anchor);
                            break;
                    }
                }
            }

            // Scroll bar
            if (ITEM_COUNT > viewSize) {
                // Reached only when shortcuts outnumber the cells; the bar spans the full height
                // at the right edge.
                g.setColor(0xDDDDDD);
                g.fillRect(getWidth() - BAR_WIDTH, 0, BAR_WIDTH - 1, getHeight() - 1);
                g.setColor(0x000000);
                g.drawRect(getWidth() - BAR_WIDTH, 0, BAR_WIDTH - 1, getHeight() - 1);

                g.setColor(0x777777);

                // The last row pins the thumb to the bottom. Otherwise the thumb moves
                // BAR_CURSOR_HEIGHT per row, and with a teaser it is offset by one slot so that -1
                // sits at the top. With a 27-px thumb, a teaser and selectedItem 2, the thumb's y
                // is 27*3 + 1 = 82.
                if (selectedItem == ITEM_COUNT - 1) {
                    g.fillRect(getWidth() - BAR_WIDTH + 1, getHeight() - BAR_CURSOR_HEIGHT - 1, CURSOR_WIDTH, BAR_CURSOR_HEIGHT);
                } else if (controller.isTeaserPresent()) {
                    g.fillRect(getWidth() - BAR_WIDTH + 1, BAR_CURSOR_HEIGHT*(selectedItem + 1) + 1, CURSOR_WIDTH, BAR_CURSOR_HEIGHT);
                } else {
                    g.fillRect(getWidth() - BAR_WIDTH + 1, BAR_CURSOR_HEIGHT*selectedItem + 1, CURSOR_WIDTH, BAR_CURSOR_HEIGHT);
                }

                g.setColor(0x555555);
                // A 4-px dark line just below the last shortcut row marks the end of the list.
                g.fillRect(0, 0 + topOffset + CELL_SIZE * liveData.getShortcutCount(), getWidth() -BAR_WIDTH, 4);
            }

            // Fade effect for alert
            if (mode == MODE_ALERT) {
                // The fade covers the list. On top of it goes a white box from x 10 to 230 and
                // from y 40 to 30 px above the bottom, and text is centred on x 120 with rows
                // spaced font height + 10 apart.
                if (fade != null) {
                    g.drawImage(fade, 0, 0, anchor);
                }
                g.setColor(0x00FFFFFF);
                g.fillRect(10, 40, 220, getHeight() - 70);
                g.setColor(0x000000);
                g.drawRect(10, 40, 220, getHeight() - 70);
                // showAlert sets mode and rows together, so the rows exist here.
                for (int i = 0; i < alertMessageRows.size(); i++) {
                    g.drawString(alertMessageRows.elementAt(i).toString(), 120, 50 + i*(font.getHeight() + 10), Graphics.TOP | Graphics.HCENTER);
                }
                g.setFont(fontBold);
                g.setColor(HIGHLIGHT_COLOR);
                g.drawString("OK", 120, getHeight() - 50, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }
    
    protected void keyPressed(int keyCode) {
        lastKey = keyCode;
        // getGameAction returns 0 for keys with no game action; keys with one take the switch
        // below.
        int gameAction = getGameAction(keyCode);

        // handle numbers and glyphs
        if (mode == MODE_LIST || mode == MODE_DELETE || mode == MODE_LOADING) {
            // Loading mode still records sequence keys, but the movement and selection branches
            // below check the mode and block it. One key can both add a digit here and trigger a
            // game action.
            switch (keyCode) {
                case KEY_NUM1:
                    buffer.append("1");
                    checkEscapeSequence();
                    break;
                case KEY_NUM3:
                    buffer.append("3");
                    checkEscapeSequence();
                    break;
                case KEY_NUM7:
                    buffer.append("7");
                    checkEscapeSequence();
                    break;
                case KEY_NUM9:
                    buffer.append("9");
                    checkEscapeSequence();
                    break;
                default:
                    break;                
            }

            // or, if not, than dinamic properties
            if (gameAction != 0) {
                switch (gameAction) {

                    case Canvas.RIGHT:
                        buffer.append(">");
                        checkEscapeSequence();
                        break;

                    case Canvas.LEFT:
                        buffer.append("<");
                        checkEscapeSequence();
                        break;

                    case Canvas.UP:
                        if (mode != MODE_LOADING) {
                            // With a teaser, topOffset carries the 50-px band, and selection can
                            // reach -1.
                            if (controller.isTeaserPresent()) { // T
                                // From the teaser, UP wraps to the last shortcut. topItem becomes
                                // last - viewSize + 3, which keeps room for the band: with 20
                                // shortcuts and viewSize 12, selectedItem is 19, topItem is 10 and
                                // topOffset is 50 - MARGIN - 250.
                                if (selectedItem == -1 && controller.getLiveData().getShortcutCount() != 0) {
                                    selectedItem = controller.getLiveData().getShortcutCount() - 1;
                                    topItem = selectedItem - viewSize + 3;
                                    if (topItem >= 0) {
                                        topOffset = 50 -MARGIN - topItem*CELL_SIZE;
                                    } else {
                                        topItem = 0;
                                        topOffset = 50;
                                    }
                                } else if (selectedItem == 0) {
                                    selectedItem = -1;
                                    topItem = 0;
                                    topOffset = 50;
                                } else if (selectedItem > 0) {
                                    selectedItem--; //cursor up
                                    if (topItem >= selectedItem) {
                                        topOffset = 50 - topItem*CELL_SIZE;
                                        if (topItem > selectedItem) {
                                            topItem--; //scroll up
                                            topOffset = 50 - topItem*CELL_SIZE;
                                        }
                                    }
                                } else {
                                    // This branch is reached with the teaser selected and no
                                    // shortcuts: selectedItem becomes -1 again, topItem comes out
                                    // negative and is clamped, and the view resets to the top.
                                    selectedItem = controller.getLiveData().getShortcutCount() - 1;
                                    topItem = selectedItem - viewSize + 1;
                                    if (topItem >= 0) {
                                        topOffset = 50 -MARGIN - topItem*CELL_SIZE;
                                    } else {
                                        topItem = 0;
                                        topOffset = 50;
                                    }
                                }
                            } else {    // no T
                                // Without a teaser, rows start at offset 0, so the final topOffset
                                // is just -topItem*25.
                                if (selectedItem > 0) {
                                    selectedItem--; //cursor up
                                    if (topItem >= selectedItem) {
                                        if (controller.isTeaserPresent())
                                            topOffset = 50;
                                        else
                                            topOffset = 0; 
                                        topOffset = - (topItem * CELL_SIZE); 
                                        if (topItem > selectedItem) {
                                            topItem--; //scroll up
                                            topOffset = - (topItem * CELL_SIZE);
                                        }
                                    }
                                } else {
                                    // From row 0, UP wraps to the last shortcut with topItem =
                                    // last - viewSize; with 20 shortcuts and viewSize 12, topItem
                                    // is 7 and topOffset is -MARGIN - 175.
                                    selectedItem = controller.getLiveData().getShortcutCount() - 1;
                                    topItem = selectedItem - viewSize;
                                    if (topItem >= 0) {
                                        topOffset = - MARGIN - topItem * CELL_SIZE;
                                    } else {
                                        topItem = 0;
                                        topOffset = 0;
                                    }
                                }                    
                            }
                            repaint();
                        }
                        break;

                    case Canvas.DOWN:
                        if (mode != MODE_LOADING) {
                            // Past the last row, DOWN wraps back to the top: to the teaser if one
                            // is present, else to row 0.
                            if (selectedItem < ITEM_COUNT - 1) {
                                selectedItem++;   //cursor down
                                if (controller.isTeaserPresent()) { // T
                                    // With a teaser, scrolling starts once the selection reaches
                                    // viewSize - 3; with viewSize 12 that is row 9. topItem then
                                    // grows by one whenever selectedItem - topItem exceeds 9.
                                    if (ITEM_COUNT + 2 > viewSize && selectedItem >= viewSize - 3) {
                                        topOffset = 50 - MARGIN - topItem*CELL_SIZE;
                                        if (-topItem + selectedItem > viewSize - 3) {
                                            topItem++;    //scroll down
                                            topOffset = 50 - MARGIN - topItem*CELL_SIZE;
                                        }
                                    }
                                } else {    // no T
                                    // Without a teaser, scrolling starts at viewSize - 1.
                                    if (selectedItem >= viewSize - 1) {
                                        topOffset = - MARGIN - topItem*CELL_SIZE;
                                        // On the last row topItem stays put, and only topOffset is
                                        // recomputed with the MARGIN shift.
                                        if (-topItem + selectedItem > viewSize - 1 && !(selectedItem == ITEM_COUNT - 1)) {
                                            topItem++;    //scroll down
                                            topOffset = - MARGIN - topItem*CELL_SIZE;
                                        }
                                    }
                                }
                                repaint();
                            } else {
                                if (controller.isTeaserPresent()) {
                                    selectedItem = -1;
                                    topItem = 0;
                                    topOffset = 50;
                                } else {
                                    selectedItem = 0;
                                    topItem = 0;
                                    topOffset = 0;
                                }
                                repaint();
                            }
                        }
                        break;

                    case Canvas.FIRE:
                        if (mode == MODE_LIST || mode == MODE_DELETE) {
                            try {
                                // selectedItem is passed as is, so -1 reaches the controller when
                                // the teaser is selected; failures are logged, not rethrown.
                                controller.selectApplication(selectedItem);
                            } catch (Exception e) {
                                Log.log(e);
                            }
                        }
                        break;

                    default:
                        break;
                }
            } else {    // and if everything fail, than use fixed properties
                // Reached only for keys with no game action, where KEY_NUM5 acts as FIRE.
                if (mode != MODE_LOADING) {
                    switch (keyCode) {
                        case KEY_NUM5:
                            {
                                try {
                                    controller.selectApplication(selectedItem);
                                } catch (Exception e) {
                                    Log.log(e);
                                }
                            }
                            break;
                    }
                }
            }
        } else if (mode == MODE_ALERT) {
            // In alert mode FIRE is the only key handled; the sequence keys aren't recorded.
            switch (gameAction) {
                case Canvas.FIRE:
                    if (mode == MODE_ALERT) {
                        controller.fireOnAlert();
                    }
                    break;
            }
        }
    }
    
    // sincronize list items with controller
    public void update() {
        // Sizes are recomputed only with live data and at least one shortcut; otherwise the
        // previous static values stay. At height 320 this gives viewSize 12 and MARGIN 22.
        if (controller.getLiveData() != null) {
            ITEM_COUNT = controller.getLiveData().getShortcutCount();
            if (ITEM_COUNT != 0) {
                viewSize = getHeight() / CELL_SIZE;
                MARGIN = 2 + getHeight() % CELL_SIZE;
                full = (MARGIN == 0);
                if (controller.getLiveData().getTeaser() != null)
                    BAR_CURSOR_HEIGHT = 1 + getHeight() / (ITEM_COUNT + 2);
                else
                    BAR_CURSOR_HEIGHT = 1 + getHeight() / ITEM_COUNT;
            }
        }
        // Every update resets the selection and the scroll to the top, on the teaser if one is
        // present.
        topItem = 0;
        if (controller.isTeaserPresent()) {
            topOffset = 50;
            selectedItem = -1;
        } else {
            topOffset = 0;
            selectedItem = 0;
        }
    }
    
    public int getSelectedItem() {
        return selectedItem;
    }

    /**
     * The platform calls this each time the canvas becomes visible; the call is forwarded to the
     * controller.
     */
    protected void showNotify() {
        controller.mainViewShowNotify();
    }

    /**
     * After 7, 1, 7, 3 the buffer "7173" is still a prefix of the reset sequence; a 9 completes
     * it, but a 1 clears the buffer. The key that breaks the prefix is discarded with the buffer,
     * so a sequence has to be started again from its first key.
     */
    private void checkEscapeSequence() {
        if (buffer.length() > 0) {
            // A complete sequence runs its action and clears the buffer, as does a key that leaves
            // the buffer a prefix of neither sequence.
            String typed = buffer.toString();
            if (typed.equals(RESET_SEQUENCE)) {
                buffer = new StringBuffer();
                controller.performMasterReset();
            } else if (typed.equals(ESCAPE_SEQUENCE)) {
                buffer = new StringBuffer();
                controller.showEscapeScreen();
            } else if (!RESET_SEQUENCE.startsWith(typed) && !ESCAPE_SEQUENCE.startsWith(typed)) {
                buffer = new StringBuffer();
            }
        }
    }

    /**
     * Wraps the message greedily. Each word joins the current row if the row plus a space and the
     * word measures under 200 px in the small font; otherwise the word starts a new row. A single
     * word wider than 200 px still gets its own row unbroken.
     */
    public void showAlert(String message, int type) {
        alertMessage = message;
        mode = MODE_ALERT;
        alertType = type;
        alertMessageRows = new Vector();
        StringTokenizer tok = new StringTokenizer(alertMessage, " ");
        StringBuffer sb = new StringBuffer();
        // The first row is added before any word is read, so the row list always has at least one
        // element.
        alertMessageRows.addElement(sb);
        while (tok.hasMoreTokens()) {
            String s = tok.nextToken();
            String tmp = sb.toString() + " " + s;
            if (font.stringWidth(tmp) < 200) {
                if (sb.length() > 0) {
                    sb.append(" " + s);
                } else {
                    sb.append(s);
                }
            } else {
                sb = new StringBuffer();
                alertMessageRows.addElement(sb);
                sb.append(s);
            }
        }
        // BACK is removed while the alert shows and restored by closeAlert.
        removeCommand(Controller.COMMAND_BACK);
        repaint();
    }

    public void closeAlert() {
        // This sets mode directly rather than through setMode, so update doesn't run and the
        // selection and scroll are kept. showAlert must have run first, since its rows are cleared
        // here.
        mode = MODE_LIST;
        alertMessage = null;
        alertMessageRows.removeAllElements();
        addCommand(Controller.COMMAND_BACK);
        repaint();
    }
    
    public int getMode() {
        return mode;
    }
    
    public void setMode(int mode) {
        this.mode = mode;
        // Entering loading mode starts at most one Animator.
        if (mode == MODE_LOADING) {
            if (animator == null) {
                animator = new Animator(this);
                animator.start();
            }
        } else {
            // Any other mode halts the animation thread. MODE_LIST also runs update, which resets
            // the selection and scroll to the top.
            if (animator != null) {
                animator.halt();
                animator = null;
            }
            if (mode == MODE_LIST) {
                update();
            }
        }
        repaint();
    }
    
    public int getAlertType() {
        return alertType;
    }
    
    private void initLoaderSprite() {
        // The sprite is built once and reused by later Animators.
        if (loadingSprite == null) {
            try {
                Image image = Image.createImage("/loader.png");
                // Frames are 31x31 cuts of the image, which Sprite requires to divide the image
                // width and height evenly.
                loadingSprite = new Sprite(image, 31, 31);
                // x 105 puts the frame's centre near x 120, the same centre the alert text uses,
                // and y puts it 15 px above mid-height.
                loadingSprite.setPosition(105, getHeight() / 2 - 15);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    public void dispose() {
        // Stops the loading animation if it is running, as leaving loading mode through setMode
        // does.
        if (animator != null) {
            animator.halt();
            animator = null;
        }
    }
    
    /**
     * A thread that advances the loader frame and repaints every 200 ms or so until halted.
     */
    private static class Animator extends Thread {
        
        private boolean halt;
        private final MainView mainView;
        
        public Animator(MainView view) {
            mainView = view;
            // The sprite is built before the thread starts, so run finds it already set unless
            // loading failed.
            view.initLoaderSprite();
        }
        
        public void run() {
            // The flag is checked once per cycle, so after halt at most one more repaint can
            // follow.
            while (!halt) {
                if (mainView.loadingSprite != null) {
                    mainView.loadingSprite.nextFrame();
                }
                mainView.repaint();
                synchronized (this) {
                    try {
                        // Waiting on this, rather than sleeping, lets notify in halt end the pause
                        // early.
                        wait(200L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        /**
         * Setting the flag and notifying under the same lock wakes the waiting loop, so run exits
         * without sitting out the rest of its 200 ms pause.
         */
        public synchronized void halt() {
            this.halt = true;
            notify();
        }
    }

}
