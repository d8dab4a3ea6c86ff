/*
 * Builds a modal settings panel on a Dialog, and every page is rebuilt from scratch each time it
 * is shown. A stack of Entry records holds the chain of pages. open resets the stack to a single
 * root, and push adds a level after saving the current focus index and scroll offset. back, the
 * Back key and onStop pop levels and run each page's one-shot leave callback. Each render clears
 * the list and calls the top Page's build, which uses the public row builders to append views and
 * register the focusable ones in rows. Focus is then restored by index or moved to a preselected
 * item. The crumb and title text come from the stack, and the window size and vertical offset are
 * applied in open after show.
 */
package com.selvaza.adbstore;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * 階層式設定面板。
 *
 * 每頁由 Page.build(SettingsPanel) 宣告列；push 推入下一層並記住游標、Back 退回，
 * 層數由本類統一管理；面板停止時清空堆疊。
 *
 * open(title, root) 重置為根頁、push(title, page) 推入下一層，永遠只有一個面板。
 */
public final class SettingsPanel extends Dialog {

    /**
     * ARGB colours. The FOCUS_* values are foregrounds drawn on the light FOCUS_BG when a row is
     * focused. BG has alpha 0xC0, so the panel is partly see-through, and LINE is a faint white
     * used for dividers and strokes.
     */
    private static final int TITLE = 0xFFFFFFFF;
    private static final int FOCUS_BG = 0xFFF0F3F7;
    private static final int FOCUS_FG = 0xFF12161C;
    private static final int FOCUS_SUB = 0xFF4A5563;
    private static final int MUTED = 0xFF8C96A3;
    private static final int ICON = 0xFFAEB7C3;
    private static final int ROW = 0xFFE6EAF0;
    private static final int ACCENT = 0xFF61AFEF;
    private static final int BG = 0xC0161B22;
    private static final int LINE = 0x22FFFFFF;
    private static final int TRACK_OFF = 0xFF4A525E;

    private final Activity act;
    private final String appName;
    /**
     * Screen density read once in the constructor; px multiplies by it, so every dp size in the
     * panel depends on it.
     */
    private final float dp;

    /**
     * The head of the deque (peek, push, pop) is the current page. descendingIterator walks from
     * the root upward, which crumb relies on.
     */
    private final ArrayDeque<Entry> stack = new ArrayDeque<>();
    /**
     * Focusable views of the current page in build order. render and focusIndex work with
     * positions in this list, so only views added here can receive restored focus. Headings,
     * notes, hero, block and view never enter it.
     */
    private final List<View> rows = new ArrayList<>();
    /**
     * Set by chips, tiles and grid to the selected cell, but only while the top entry has not yet
     * been shown. render focuses it on that first display instead of index 0.
     */
    private View preferred;
    /**
     * Fractions of the screen width and height, read only by open. A heightRatio of zero or less
     * means the window wraps its content.
     */
    private float widthRatio = .32f, heightRatio = .62f;
    /**
     * One stack level. push saves focus and scrollY, and they are read back when the level becomes
     * top again. shown turns true after the first render that produced focusable rows. data holds
     * caller state, and leave is the one-shot exit callback.
     */
    private static final class Entry {
        final String title; final Page page; int focus; int scrollY; boolean shown; Object data; Runnable leave;
        Entry(String t, Page p) { title = t; page = p; }
    }
    /** 目前頁離開（被彈出或面板停止）時執行一次。 */
    public void onLeave(Runnable r) { Entry e = stack.peek(); if (e != null) e.leave = r; }
    /** 根頁按 Back 關閉面板後要做的事。 */
    private Runnable rootBack;
    /**
     * Stores the callback that onBackPressed runs after the root level dismisses the panel.
     * Returns this so calls can be chained.
     */
    public SettingsPanel onRootBack(Runnable r) { rootBack = r; return this; }

    /** 設定面板底部提示文字。 */
    public SettingsPanel hint(String text) { hintView.setText(text); return this; }
    /**
     * Chrome widgets created once by frame() in the constructor and reused for every page. render
     * only swaps the contents of list.
     */
    private ScrollView scroll;
    private LinearLayout list;
    private TextView titleView;
    private TextView crumbView;
    private TextView hintView;
    /**
     * Set when the window loses focus, so that the next regain triggers exactly one refresh.
     */
    private boolean lostFocus;

    /** 頁面工廠：由 SettingsPanel 統一管理層數與生命週期。 */
    public interface Page { void build(SettingsPanel panel); }
    /**
     * Callback types used by the row builders. Getters are read again on render or click, so rows
     * show the value the caller reports rather than a cached copy.
     */
    public interface Bool { boolean get(); }
    public interface BoolSet { void set(boolean v); }
    public interface Int { int get(); }
    public interface IntSet { void set(int v); }
    /**
     * Receives a tile position and its ImageView so the caller can load the thumbnail.
     */
    public interface Binder { void bind(int pos, ImageView icon); }
    public interface Text { String get(); }

    /**
     * @param appName App 根名稱；下層以「App  ›  層名」顯示所在層數，由本類統一組裝。
     */
    public SettingsPanel(Activity act, String appName) {
        // Uses a dialog theme without an action bar. frame() runs immediately, so scroll, list,
        // title and hint views exist before any call to open or hint.
        super(act, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        this.act = act;
        this.appName = appName;
        dp = act.getResources().getDisplayMetrics().density;
        setContentView(frame());
        Window w = getWindow();
        if (w != null) {
            // A transparent window background lets the rounded panel drawable from frame() define
            // the visible shape.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setGravity(Gravity.CENTER);
            w.setWindowAnimations(R.style.SidePanelAnim);
            w.setDimAmount(0.15f);                 // 淡淡一層壓暗
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    /**
     * 面板寬高比例：寬度夾在 300dp 與螢幕寬 80% 之間；高度比例 ≤ 0 時依內容。
     */
    public SettingsPanel size(float widthFrac, float heightFrac) {
        // Only stores the values; they take effect on the next open, which is where the window
        // layout is computed.
        widthRatio = widthFrac; heightRatio = heightFrac; return this;
    }

    /** 目前頁的識別物件（供 data(Object, Object) 與 refresh(Object) 使用）。 */
    public Object page() { return stack.peek(); }

    /** 目前頁附帶的資料；無頁時為 null。 */
    public Object data() {
        // Returns the data of the top entry only. Data attached to a page that has since been
        // popped goes away with its entry.
        Entry e = stack.peek();
        if (e == null) return null;
        return e.data;
    }

    /** 設定由 page() 取得之頁的附帶資料。 */
    public void data(Object page, Object data) {
        // The token from page() is the Entry itself; any other object is ignored.
        if (page instanceof Entry) ((Entry) page).data = data;
    }

    /** 該頁仍在頂端、面板顯示中且焦點不在輸入框時才刷新。 */
    public void refresh(Object page) {
        // The identity check stops a late update for a page the user has already left from
        // rebuilding whatever page is now on top. Skipping while an EditText has focus keeps
        // render from discarding the field and its typed text.
        if (isShowing() && stack.peek() == page && !(getCurrentFocus() instanceof EditText)) refresh();
    }

    /** 清空堆疊，以 root 為根頁開啟面板。 */
    public void open(String title, Page root) {
        // clear drops earlier levels without calling their leave callbacks. Only pops through
        // back, the Back key or onStop run those callbacks.
        stack.clear();
        stack.push(new Entry(title, root));
        // Builds the root page before show, so the dialog opens with its content already in place.
        render(0, 0);
        Blur.attach(act, this);
        show();
        // 寬度依比例並夾在 300dp 與螢幕寬 80% 之間；高度依比例或依內容
        Window w = getWindow();
        if (w == null) return;
        // Example on a 1920×1080 screen at density 2: maxW is 1536, wantW is 614 (0.32 × 1920) and
        // px(300) is 600, so the width is 614. The height is 669 (0.62 × 1080).
        DisplayMetrics dm = act.getResources().getDisplayMetrics();
        int maxW = (int) (dm.widthPixels * 0.8f);
        int wantW = (int) (dm.widthPixels * widthRatio);
        w.setLayout(Math.min(Math.max(px(300), wantW), maxW),
                heightRatio > 0 ? (int) (dm.heightPixels * heightRatio)
                                : WRAP_CONTENT);
        // 往上微調 9% 螢幕高；有固定高度時，上移量不超過上方留白減 12dp。
        int gap = Math.max(0, (int) (dm.heightPixels * (1f - heightRatio) / 2f) - px(12));
        int up = heightRatio > 0 ? Math.min((int) (dm.heightPixels * 0.09f), gap)
                                  : (int) (dm.heightPixels * 0.09f);
        WindowManager.LayoutParams lp = w.getAttributes();
        // A negative y moves the centred window upward.
        lp.y = -up;
        w.setAttributes(lp);
    }

    /** 推入下層：記住目前游標，返回時回到原位。 */
    public void push(String title, Page next) {
        // Saves where the user was, so back or the Back key can render this level with the same
        // row focused and the same scroll offset.
        Entry cur = stack.peek();
        if (cur != null) {
            cur.focus = focusIndex();
            cur.scrollY = scroll.getScrollY();
        }
        // New levels always start at index 0 and scroll 0. A preselected chip, tile or grid cell
        // overrides index 0 on this first render.
        stack.push(new Entry(title, next));
        render(0, 0);
    }

    /** 就地刷新目前頁（資料變更後呼叫；會重建並保留游標）。 */
    public void refresh() {
        // The stack is empty before open and after onStop, and render needs a top entry.
        if (stack.isEmpty()) return;
        // The rebuild keeps focus on the same index in rows. If the page adds or removes focusable
        // rows above it, focus lands on a different row.
        render(focusIndex(), scroll.getScrollY());
    }

    /** 縮圖格狀：每列 cols 格，每格為 imgDp 高的縮圖 + 下方名字。 */
    public void tiles(String[] labels, int current, int cols, int imgDp,
                      Binder binder, IntSet onSelect) {
        // Groups labels into horizontal rows of cols cells. A new row starts whenever i is a
        // multiple of cols, so row is never null when a cell is added.
        LinearLayout row = null;
        for (int i = 0; i < labels.length; i++) {
            if (i % cols == 0) {
                row = new LinearLayout(act);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                rlp.bottomMargin = px(8);
                list.addView(row, rlp);
            }
            final int pos = i;
            // current marks the selected tile, which gets an accent label, bold text and the
            // accent border from chipBg.
            final boolean sel = i == current;
            LinearLayout cell = new LinearLayout(act);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setPadding(px(6), px(6), px(6), px(5));
            cell.setFocusable(true);
            cell.setClickable(true);
            cell.setBackground(chipBg(sel));
            ImageView img = new ImageView(act);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            img.setBackgroundColor(0x22000000);
            // 縮圖圓角：依實際尺寸剪圓角
            img.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View v, Outline o) {
                    // The outline uses the view's live size each time it is requested, so the 8dp
                    // rounding follows the image after layout.
                    o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), px(8));
                }
            });
            img.setClipToOutline(true);
            cell.addView(img, new LinearLayout.LayoutParams(MATCH_PARENT, px(imgDp)));
            TextView nm = text(12, 0);
            nm.setText(labels[i]);
            nm.setTextColor(states(FOCUS_FG, sel ? ACCENT : ROW));
            // The label follows the cell's focused and pressed state, so states() can switch it to
            // the dark focus colour.
            nm.setDuplicateParentStateEnabled(true);
            nm.setSingleLine(true);
            nm.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            nm.setGravity(Gravity.CENTER);
            nm.setPadding(0, px(5), 0, 0);
            if (sel) nm.setTypeface(Typeface.DEFAULT_BOLD);
            cell.addView(nm);
            binder.bind(i, img);   // 讓呼叫端載入縮圖
            cell.setOnClickListener(v -> onSelect.set(pos));
            Entry top = stack.peek();
            // Applies only on the first display of this level; later renders restore the saved
            // index instead.
            if (sel && top != null && !top.shown) preferred = cell;
            // Zero width with weight 1 splits the row evenly between its cells.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            lp.leftMargin = px(4); lp.rightMargin = px(4);
            row.addView(cell, lp);
            rows.add(cell);
        }
        if (row != null) {   // 末列補空，寬度與上列一致
            // Example: 5 labels in 3 columns leaves filled = 2, so one invisible weighted spacer
            // is added. When the labels divide evenly, filled is 0 and the i > 0 test skips the
            // loop.
            int filled = labels.length % cols;
            for (int i = filled; i > 0 && i < cols; i++)
                row.addView(new View(act), new LinearLayout.LayoutParams(0, 1, 1));
        }
    }

    /** 目前頁在堆疊的第幾層（1=根）。 */
    public int depth() { return stack.size(); }

    // ── 宣告式圖示格狀選單
    public void grid(int[] iconRes, String[] labels, String[] subs, int cols,
                     IntSet onSelect) {
        // Short form with no preselected cell (−1 matches no position) and no long-press handler.
        grid(iconRes, labels, subs, cols, -1, onSelect, null);
    }
    public void grid(int[] iconRes, String[] labels, String[] subs, int cols, int preferredPos,
                     IntSet onSelect, IntSet onLongSelect) {
        LinearLayout row = null;
        for (int i = 0; i < labels.length; i++) {
            if (i % cols == 0) {
                row = new LinearLayout(act);
                row.setOrientation(LinearLayout.HORIZONTAL);
                // 允許磚體聚焦放大時溢出列高，不被裁切。
                row.setClipChildren(false);
                row.setClipToPadding(false);
                LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                rlp.bottomMargin = px(4);
                list.addView(row, rlp);
            }
            final int pos = i;
            // preferredPos both draws the cell in accent colours and, on first display, becomes
            // the focus target.
            final boolean sel = (pos == preferredPos);   // 預選項
            LinearLayout cell = new LinearLayout(act);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setPadding(px(4), px(8), px(4), px(6));
            cell.setClipChildren(false);
            cell.setClipToPadding(false);
            cell.setFocusable(true);
            cell.setClickable(true);

            // ── 磚：圖示置於圓角卡，聚焦時舞台放大回彈。
            final int TILE = 58, CORNER = 12;
            FrameLayout stage = new FrameLayout(act);
            stage.setClipChildren(false);
            stage.setClipToPadding(false);
            View flare = new View(act);   // 聚焦時淡入的柔光
            GradientDrawable fg = new GradientDrawable();
            fg.setCornerRadius(px(CORNER));
            fg.setColor(ACCENT);
            flare.setBackground(fg);
            flare.setAlpha(0f);
            // Slightly larger than the card so the accent shows as a glow around its edges. The
            // blur render effect exists only from API 31; older devices get the scaled shape
            // without blur.
            flare.setScaleX(1.03f); flare.setScaleY(1.05f);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                flare.setRenderEffect(RenderEffect.createBlurEffect(px(6), px(6), Shader.TileMode.DECAL));
            stage.addView(flare, new FrameLayout.LayoutParams(MATCH_PARENT, px(TILE)));

            FrameLayout card = new FrameLayout(act);
            GradientDrawable cbg = new GradientDrawable();
            cbg.setCornerRadius(px(CORNER));
            cbg.setColor(0xFF0E141B);
            card.setBackground(cbg);
            // The resting alpha of 0.8 is the value the focus listener animates back to.
            card.setAlpha(0.8f);
            // 卡面前景效果，掛作卡面最上層。
            CardFx cardFx = new CardFx(dp);
            cardFx.setRadius(px(CORNER));
            cardFx.setBorder(false);
            cardFx.reset(false);
            card.setForeground(cardFx);
            ImageView ic = new ImageView(act);
            ic.setImageResource(iconRes[i]);
            // The tint is fixed here; the focus listener switches it to white and later restores
            // selIcon.
            ic.setImageTintList(ColorStateList.valueOf(sel ? ACCENT : ICON));
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(px(30), px(30));
            flp.gravity = Gravity.CENTER;
            card.addView(ic, flp);
            stage.addView(card, new FrameLayout.LayoutParams(MATCH_PARENT, px(TILE)));
            cell.addView(stage, new LinearLayout.LayoutParams(MATCH_PARENT, px(TILE)));

            // 磚下名稱（單行；聚焦才 marquee 輪播）。
            TextView nm = text(12, sel ? ACCENT : ROW);
            nm.setText(labels[i]);
            nm.setSingleLine(true);
            nm.setEllipsize(TextUtils.TruncateAt.END);
            if (sel) nm.setTypeface(Typeface.DEFAULT_BOLD);
            // The marquee repeats without limit, but it only runs while the focus listener marks
            // the label selected and switches ellipsize to MARQUEE.
            nm.setMarqueeRepeatLimit(-1);
            nm.setGravity(Gravity.CENTER);
            nm.setPadding(0, px(7), 0, 0);
            nm.setShadowLayer(px(2), 0, px(1), Color.BLACK);
            cell.addView(nm, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            // 副標：僅在有值時加入。
            TextView sb = null;
            if (subs != null && subs[i] != null) {
                sb = text(10, MUTED);
                sb.setText(subs[i]);
                sb.setSingleLine(true);
                sb.setGravity(Gravity.CENTER);
                sb.setPadding(0, px(1), 0, 0);
                cell.addView(sb, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            // An effectively final copy for the lambda; it is null when no subtitle was added.
            final TextView subView = sb;
            // 失焦時回復的文字與圖示色
            final int selRow  = sel ? ACCENT : ROW;
            final int selIcon = sel ? ACCENT : ICON;
            // 聚焦：舞台放大回彈、文字與圖示轉白、卡面轉不透明、柔光淡入。
            cell.setOnFocusChangeListener((cv, focused) -> {
                nm.setEllipsize(focused ? TextUtils.TruncateAt.MARQUEE : TextUtils.TruncateAt.END);
                nm.setSelected(focused);
                nm.setTextColor(focused ? Color.WHITE : selRow);
                if (subView != null) subView.setTextColor(focused ? ROW : MUTED);
                ic.setImageTintList(ColorStateList.valueOf(
                        focused ? Color.WHITE : selIcon));
                cardFx.setFocused(focused);
                // Raises the focused cell above its neighbours so the enlarged stage draws over
                // them. The clipChildren(false) settings above let it extend past its bounds.
                cv.setZ(focused ? 10f : 0f);
                // Focus-in uses a longer overshoot animation; focus-out uses a shorter
                // decelerating return to scale 1.
                long d = focused ? 300 : 150;
                stage.animate().scaleX(focused ? 1.1f : 1f).scaleY(focused ? 1.1f : 1f)
                        .translationY(focused ? -px(3) : 0)
                        .setInterpolator(focused ? new OvershootInterpolator(2.5f) : new DecelerateInterpolator())
                        .setDuration(d).start();
                card.animate().alpha(focused ? 1f : 0.8f).setDuration(focused ? 180 : 120).start();
                flare.animate().alpha(focused ? 0.4f : 0f).setDuration(focused ? 220 : 120).start();
            });
            cell.setOnClickListener(v -> onSelect.set(pos));
            if (onLongSelect != null)
                cell.setOnLongClickListener(v -> { onLongSelect.set(pos); return true; });
            Entry top = stack.peek();
            if (sel && top != null && !top.shown) preferred = cell;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            lp.leftMargin = px(4); lp.rightMargin = px(4);
            row.addView(cell, lp);
            rows.add(cell);
        }
        if (row != null) {
            int filled = labels.length % cols;
            for (int i = filled; i > 0 && i < cols; i++)
                row.addView(new View(act), new LinearLayout.LayoutParams(0, 1, 1));
        }
    }

    /** 往回 n 層（至多退到根頁），並還原該層的游標與捲動位置。 */
    public void back(int n) {
        // Never pops the root because the size > 1 test stops the loop early, so back(99) from
        // level 3 pops two levels. Each popped entry runs its leave callback.
        for (int i = 0; i < n && stack.size() > 1; i++) leave(stack.pop());
        Entry top = stack.peek();
        // Renders the new top at its saved focus and scroll. With n ≤ 0 this just rebuilds the
        // current page.
        if (top != null) render(top.focus, top.scrollY);
    }

    // ── 宣告式內容列（供各 Page 的 build() 使用）──
    /**
     * 開關列：點擊時以反向值呼叫 onSet，再依 get 重畫開關。
     */
    public void toggle(int iconRes, String title, Bool get, BoolSet onSet) {
        addSwitch(row(iconRes, title, null), get, onSet);
    }

    /** 以 App 圖示（不染色）為前導的開關列。 */
    public void appToggle(Drawable appIcon, String title, Bool get, BoolSet onSet) {
        // false turns off tinting, so the app icon keeps its own colours at 26dp.
        addSwitch(row(appIcon, false, title, null), get, onSet);
    }

    /**
     * 以 App 圖示（不染色）為前導的動作列；action 自行執行。
     */
    public void appAction(Drawable appIcon, String title, String subtitle, Runnable action) {
        row(appIcon, false, title, subtitle).setOnClickListener(v -> action.run());
    }

    /** 動作列：點擊執行 onClick。 */
    public void action(int iconRes, String title, Text sub, Runnable onClick) {
        // sub is read once when the page is built; a later change appears only after refresh or
        // another render.
        row(iconRes, title, sub == null ? null : sub.get()).setOnClickListener(v -> onClick.run());
    }

    /** 點擊後先關閉面板再執行 onClick。 */
    public void actionClose(int iconRes, String title, Text sub, Runnable onClick) {
        // dismiss runs first, so the panel is gone before the action starts.
        row(iconRes, title, sub == null ? null : sub.get())
                .setOnClickListener(v -> { dismiss(); onClick.run(); });
    }

    // ── 宣告式控制項（供各 Page 的 build() 使用）──

    /** 下一層入口列（與 toggle 同版型）：尾端為 › 箭頭，點擊推入 next。 */
    public void link(int iconRes, String title, Text sub, Page next) {
        linkRow(iconRes, title, sub, next);
    }

    /** link 的長按變體：短按前往下一層、長按執行 onLong。 */
    public void link(int iconRes, String title, Text sub, Page next, Runnable onLong) {
        // Consuming the long press keeps the short click from also pushing next.
        linkRow(iconRes, title, sub, next).setOnLongClickListener(v -> { onLong.run(); return true; });
    }

    /**
     * Shared by both link overloads. It returns the row so the long-press variant can add its
     * listener.
     */
    private LinearLayout linkRow(int iconRes, String title, Text sub, Page next) {
        LinearLayout r = row(iconRes, title, sub == null ? null : sub.get());
        // 尾端 › 表示有下一層
        ImageView chev = new ImageView(act);
        chev.setImageResource(R.drawable.ic_set_chevron);
        chev.setImageTintList(states(FOCUS_SUB, MUTED));
        chev.setDuplicateParentStateEnabled(true);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(px(20), px(20));
        clp.leftMargin = px(6);
        r.addView(chev, clp);
        // The row's title becomes the new level's title and therefore also the next crumb segment.
        r.setOnClickListener(v -> push(title, next));
        return r;
    }

    /** 在列尾加上自繪開關，整列點擊切換。 */
    private void addSwitch(LinearLayout r, Bool get, BoolSet onSet) {
        FrameLayout sw = new FrameLayout(act);   // 自繪 track/knob
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px(36), px(20));
        lp.leftMargin = px(10);
        r.addView(sw, lp);
        // The switch is first painted from the getter.
        paintSwitch(sw, get.get());
        // Writes the inverse of the current value, then repaints from get rather than from the
        // value written. If the setter rejects or changes it, the switch shows what the caller
        // actually holds.
        r.setOnClickListener(v -> { onSet.set(!get.get()); paintSwitch(sw, get.get()); });
    }

    /** 選項選擇：點擊循環；左右鍵前後換項，兩端箭頭淡化表示已到端點。 */
    public void choice(int iconRes, String title, String[] options, Int get, IntSet onSet) {
        LinearLayout r = row(iconRes, title, null);
        ImageView left  = arrow(true);   // 左箭頭：有前一項才實色
        TextView val = text(13, 0);
        val.setTextColor(states(FOCUS_FG, ROW));
        val.setDuplicateParentStateEnabled(true);
        val.setGravity(Gravity.CENTER);
        val.setMinWidth(px(46));
        val.setSingleLine(true);
        ImageView right = arrow(false);  // 右箭頭：有後一項才實色
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(px(18), px(18));
        alp.leftMargin = px(8);
        r.addView(left, alp);
        r.addView(val, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        r.addView(right, new LinearLayout.LayoutParams(px(18), px(18)));
        int n = options.length;
        // Re-reads and clamps the index every time, so an out-of-range getter value shows the
        // nearest end option. At the ends the arrows fade to 0.25 alpha but keep their space.
        Runnable render = () -> {
            int cur = clamp(get.get(), n);
            val.setText(options[cur]);
            left.setAlpha(cur > 0 ? 1f : 0.25f);          // 端點保留位，只淡化示意
            right.setAlpha(cur < n - 1 ? 1f : 0.25f);
        };
        render.run();
        // 左右鍵＝換選項；Enter 仍循環
        r.setOnKeyListener((v, code, e) -> {
            // Other keys fall through, so up and down still move focus between rows.
            if (code != KeyEvent.KEYCODE_DPAD_LEFT && code != KeyEvent.KEYCODE_DPAD_RIGHT)
                return false;
            if (e.getAction() != KeyEvent.ACTION_DOWN) return true;   // 吃掉 UP，防焦點移動
            int cur = clamp(get.get(), n);
            // Stops at the ends instead of wrapping: left at index 0 stays 0, and onSet is not
            // called.
            int t = code == KeyEvent.KEYCODE_DPAD_LEFT ? Math.max(0, cur - 1)
                                                       : Math.min(n - 1, cur + 1);
            if (t != cur) { onSet.set(t); render.run(); }
            return true;
        });
        // A click wraps around: with 3 options, index 2 goes to (2 + 1) % 3 = 0.
        r.setOnClickListener(v -> { onSet.set((clamp(get.get(), n) + 1) % n); render.run(); });
    }

    /** 左右方向的箭頭圖示。 */
    private ImageView arrow(boolean pointLeft) {
        ImageView iv = new ImageView(act);
        iv.setImageResource(R.drawable.ic_set_chevron);   // 基底朝右；左箭頭旋轉 180°
        iv.setRotation(pointLeft ? 180f : 0f);
        iv.setImageTintList(states(FOCUS_FG, ROW));
        iv.setDuplicateParentStateEnabled(true);
        return iv;
    }

    /** 說明文字（如空狀態）。 */
    public void note(String text) {
        // Not added to rows, so it never takes focus.
        TextView t = text(12, MUTED);
        t.setText(text);
        t.setLineSpacing(0, 1.15f);
        t.setPadding(px(14), px(2), px(14), px(10));
        list.addView(t);
    }

    /**
     * Heading in accent colour, not focusable. Its top padding shrinks when it is the first child
     * of the list, so the page does not open with a gap.
     */
    public void section(String text) {
        TextView tv = text(11, ACCENT);
        tv.setText(text);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setLetterSpacing(.08f);
        tv.setPadding(px(12), list.getChildCount() == 0 ? px(2) : px(12), px(12), px(4));
        list.addView(tv);
    }

    /** 文字選項格：每列 cols 格，current 為目前選項。 */
    public void chips(String[] labels, int current, int cols, IntSet onSelect) {
        LinearLayout row = null;
        for (int i = 0; i < labels.length; i++) {
            if (i % cols == 0) {
                row = new LinearLayout(act);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                rlp.bottomMargin = px(6);
                list.addView(row, rlp);
            }
            final int pos = i;
            TextView cell = text(13, 0);
            cell.setText(labels[i]);
            cell.setGravity(Gravity.CENTER);
            cell.setSingleLine(true);
            cell.setEllipsize(TextUtils.TruncateAt.END);
            cell.setMinHeight(px(36));
            cell.setPadding(px(6), px(4), px(6), px(4));
            cell.setFocusable(true);
            cell.setClickable(true);
            boolean sel = (i == current);
            cell.setTextColor(states(FOCUS_FG, sel ? ACCENT : ROW));
            if (sel) cell.setTypeface(Typeface.DEFAULT_BOLD);
            // 首次顯示時聚焦在目前選項上
            Entry top = stack.peek();
            if (sel && top != null && !top.shown) preferred = cell;
            // chipBg(true) adds an accent border in the idle state; focus and press use the light
            // fill.
            cell.setBackground(chipBg(sel));
            cell.setOnClickListener(v -> onSelect.set(pos));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            lp.leftMargin = px(3); lp.rightMargin = px(3);
            row.addView(cell, lp);
            rows.add(cell);
        }
        if (row != null) {
            int filled = labels.length % cols;
            for (int i = filled; i > 0 && i < cols; i++)
                row.addView(new View(act), new LinearLayout.LayoutParams(0, 1, 1));
        }
    }

    /**
     * 面板抬頭（hero）：大標題（持續 marquee）＋選填副標。
     */
    public void hero(String title, String subtitle) {
        LinearLayout box = new LinearLayout(act);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(px(12), px(2), px(12), px(8));
        TextView t = text(16, TITLE);
        t.setText(title);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        t.setMarqueeRepeatLimit(-1);
        t.setSelected(true);   // 標題永遠 marquee 流動
        box.addView(t);
        // An empty or null subtitle adds no second line. Like the title, the box is not registered
        // in rows.
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView s = text(12, MUTED);
            s.setText(subtitle);
            s.setPadding(0, px(2), 0, 0);
            box.addView(s);
        }
        list.addView(box);
    }

    /**
     * 圓形控制鈕一列：等距排列，每鈕上圖示、下文字，聚焦底亮。
     */
    public void controls(int[] iconRes, String[] labels, Runnable[] actions) {
        // All buttons share one horizontal row. The loop runs over iconRes, so labels and actions
        // need at least as many entries.
        LinearLayout row = new LinearLayout(act);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_HORIZONTAL);
        row.setPadding(px(6), px(2), px(6), px(8));
        for (int i = 0; i < iconRes.length; i++) {
            // A per-iteration copy of the action for the click lambda.
            final Runnable action = actions[i];
            // 上 icon、下字；整個 cell 為點擊/聚焦區。
            LinearLayout cell = new LinearLayout(act);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            cell.setFocusable(true);
            cell.setClickable(true);
            cell.setBackground(circleBg());
            ImageView iv = new ImageView(act);
            iv.setImageResource(iconRes[i]);
            iv.setImageTintList(states(FOCUS_FG, ROW));
            iv.setDuplicateParentStateEnabled(true);
            LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(px(18), px(18));
            ilp.gravity = Gravity.CENTER_HORIZONTAL;
            cell.addView(iv, ilp);
            TextView lb = text(10, 0);
            lb.setText(labels[i]);
            lb.setTextColor(states(FOCUS_SUB, MUTED));
            lb.setDuplicateParentStateEnabled(true);
            lb.setGravity(Gravity.CENTER);
            lb.setSingleLine(true);
            lb.setIncludeFontPadding(false);
            lb.setPadding(0, px(3), 0, 0);   // icon↔label 緊湊
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            llp.gravity = Gravity.CENTER_HORIZONTAL;
            cell.addView(lb, llp);
            cell.setOnClickListener(v -> action.run());
            // 圓鈕置於固定 58dp 框內，各框以 weight 等分整列
            FrameLayout box = new FrameLayout(act);
            box.addView(cell, new FrameLayout.LayoutParams(px(58), px(58), Gravity.CENTER));
            row.addView(box, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            // The inner circle cell, not the box, is the focus target recorded in rows.
            rows.add(cell);
        }
        list.addView(row);
    }

    /** 編號列：左側固定寬度編號＋名稱＋狀態。 */
    public void numbered(String no, String title, String sub, Runnable action) {
        // row() with a null icon. The number view is then inserted at index 0, ahead of the text
        // column.
        LinearLayout r = row(null, false, title, sub);   // 無 icon，直接編號＋名稱
        TextView n = text(12, 0);
        n.setText(no);
        n.setTextColor(states(FOCUS_SUB, MUTED));
        n.setDuplicateParentStateEnabled(true);
        n.setGravity(Gravity.CENTER);
        n.setMinWidth(px(28));
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        nlp.rightMargin = px(8);
        r.addView(n, 0, nlp);
        r.setOnClickListener(v -> action.run());
    }

    /** 文字輸入：password=true 為數字密碼遮罩；按下 IME 動作時呼叫 onDone；回傳 EditText 供呼叫端取值。 */
    public EditText input(String hint, boolean password, Runnable onDone) {
        EditText et = new EditText(act);
        et.setHint(hint);
        et.setSingleLine(true);
        et.setTextColor(TITLE);
        et.setHintTextColor(MUTED);
        et.setTextSize(TypedValue.COMPLEX_UNIT_SP, password ? 16 : 14);
        if (password) {     // 數字密碼：遮罩、置中、略拉字距
            et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            et.setGravity(Gravity.CENTER);
            et.setLetterSpacing(0.3f);
        } else {
            et.setGravity(Gravity.CENTER_VERTICAL);
        }
        // Password fields show a Done action and other fields a Search action. The listener below
        // runs onDone for any editor action and consumes it.
        et.setImeOptions(password ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_SEARCH);
        et.setOnEditorActionListener((v, actionId, ev) -> {
            if (onDone != null) onDone.run();
            return true;
        });
        GradientDrawable focused = new GradientDrawable();   // 聚焦：亮框
        focused.setColor(0x26FFFFFF);
        focused.setCornerRadius(px(10));
        // max(1, …) keeps the stroke at least one pixel wide when rounding at low density gives 0.
        focused.setStroke(Math.max(1, px(2)), ACCENT);
        GradientDrawable idle = new GradientDrawable();
        idle.setColor(0x14FFFFFF);               // 閒置：淡框，看得出是能輸入的格
        idle.setCornerRadius(px(10));
        idle.setStroke(Math.max(1, px(1)), LINE);
        // A state list uses the first entry that matches, so the empty default set must come last.
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_focused}, focused);
        bg.addState(new int[]{}, idle);
        et.setBackground(bg);
        et.setPadding(px(14), 0, px(14), 0);
        int h = px(42);
        LinearLayout wrap = new LinearLayout(act);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(px(6), px(2), px(6), px(8));
        wrap.addView(et, new LinearLayout.LayoutParams(MATCH_PARENT, h));
        list.addView(wrap);
        // Registering the field in rows lets render restore focus to it, and refresh(Object) skips
        // rebuilding while it holds focus.
        rows.add(et);
        return et;
    }

    /** 文字按鈕：primary＝填底粗體，否則淡底。聚焦或按下時亮底深字。 */
    public void button(String label, boolean primary, Runnable onClick) {
        TextView tv = text(14, 0);
        tv.setText(label);
        tv.setGravity(Gravity.CENTER);
        tv.setMinHeight(px(40));
        tv.setFocusable(true);
        tv.setClickable(true);
        tv.setTypeface(primary ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        tv.setTextColor(states(FOCUS_FG, primary ? Color.WHITE : ROW));
        GradientDrawable focused = new GradientDrawable();
        focused.setColor(FOCUS_BG);
        focused.setCornerRadius(px(20));
        GradientDrawable idle = new GradientDrawable();
        idle.setColor(primary ? 0xCC3A78B5 : 0x14FFFFFF);
        idle.setCornerRadius(px(20));
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_focused}, focused);
        // Pressed uses the same light fill as focused, so touch feedback matches D-pad focus.
        bg.addState(new int[]{android.R.attr.state_pressed}, focused);
        bg.addState(new int[]{}, idle);
        tv.setBackground(bg);
        tv.setOnClickListener(v -> onClick.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.leftMargin = px(6); lp.rightMargin = px(6); lp.topMargin = px(4); lp.bottomMargin = px(4);
        list.addView(tv, lp);
        rows.add(tv);
    }

    /** 內文區塊：撐滿寬、指定高度（dp）。 */
    public void block(View v, int heightDp) {
        // Full width at a fixed dp height. It is not added to rows, so restored focus never lands
        // on it.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, px(heightDp));
        lp.leftMargin = px(6); lp.rightMargin = px(6); lp.topMargin = px(4); lp.bottomMargin = px(6);
        list.addView(v, lp);
    }

    /** 把呼叫端準備好的 View 加進清單（依內容寬、水平置中）。 */
    public void view(View v) { view(v, false); }
    /** fill=true → 撐滿寬；false → 依內容寬。兩者皆水平置中。 */
    public void view(View v, boolean fill) {
        // Not registered in rows, so render never restores focus to this view.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                fill ? MATCH_PARENT : WRAP_CONTENT, WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.topMargin = px(4); lp.bottomMargin = px(8);
        list.addView(v, lp);
    }

    @Override
    public void onBackPressed() {
        // Below the root: run the popped level's leave callback, then redraw the parent at its
        // saved row and scroll.
        if (stack.size() > 1) {
            leave(stack.pop());
            Entry top = stack.peek();
            render(top.focus, top.scrollY);
            return;
        }
        // 根頁再按 Back：關閉面板並執行 rootBack
        Runnable root = rootBack;
        dismiss();
        if (root != null) root.run();
    }

    /** 面板停止時清空堆疊，並執行各頁的離開回呼。 */
    @Override
    protected void onStop() {
        // Afterwards the stack is empty, so refresh and back do nothing until open is called
        // again.
        super.onStop();
        while (!stack.isEmpty()) leave(stack.pop());
    }

    /** 執行頁的離開回呼一次；例外一律忽略。 */
    private static void leave(Entry e) {
        // Clearing leave before running it guarantees a single run even if the entry is left
        // twice. Any Throwable from the callback is swallowed, so the remaining pops in onStop
        // still happen.
        if (e != null && e.leave != null) { Runnable r = e.leave; e.leave = null; try { r.run(); } catch (Throwable ignored) {} }
    }

    /** 失焦後重新取得焦點時刷新目前頁。 */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only the first regain after a loss refreshes; repeated true calls do nothing.
        if (!hasFocus) {
            lostFocus = true;
            return;
        }
        if (lostFocus) {
            lostFocus = false;
            // Rebuilds the page so its getters are read again when the window comes back, through
            // refresh(Object), which leaves a page whose input field holds focus alone.
            refresh(stack.peek());
        }
    }

    /**
     * Builds the fixed chrome once: crumb line, title, divider, a scrolling list that takes the
     * remaining height, a second divider and the hint line.
     */
    private View frame() {
        FrameLayout root = new FrameLayout(act);
        root.setPadding(0, 0, 0, 0);

        LinearLayout panel = new LinearLayout(act);
        panel.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable pbg = new GradientDrawable();   // 半透明圓角底＋細邊
        pbg.setColor(BG);
        pbg.setCornerRadius(px(20));
        // Half a dp of stroke with a minimum of 1 px. At density 1, px(1)/2 is 0 and max raises it
        // to 1.
        pbg.setStroke(Math.max(1, px(1) / 2), LINE);
        panel.setBackground(pbg);
        panel.setPadding(px(8), px(14), px(8), px(10));
        root.addView(panel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        crumbView = text(11, MUTED);   // 麵包屑：App › 各上層
        crumbView.setSingleLine(true);
        crumbView.setEllipsize(TextUtils.TruncateAt.START);   // 過長保留尾端（最近的層）
        crumbView.setPadding(px(12), 0, px(12), px(1));
        panel.addView(crumbView);

        titleView = text(18, TITLE);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setPadding(px(12), 0, px(12), px(10));
        panel.addView(titleView);

        View div = new View(act);
        div.setBackgroundColor(LINE);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(MATCH_PARENT, 1);
        dlp.leftMargin = px(12); dlp.rightMargin = px(12);
        panel.addView(div, dlp);

        scroll = new ScrollView(act);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);   // 不要越界彈跳
        scroll.setClipToPadding(false);
        scroll.setPadding(0, px(10), 0, px(10));
        scroll.setFadingEdgeLength(px(24));   // 項目捲進邊緣時淡出
        scroll.setVerticalFadingEdgeEnabled(true);
        list = new LinearLayout(act);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Height 0 with weight 1 makes the scroll area fill whatever space the header and hint
        // leave.
        panel.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        View div2 = new View(act);
        div2.setBackgroundColor(LINE);
        // Reuses the first divider's layout params, giving the same 12dp side margins.
        panel.addView(div2, dlp);

        hintView = text(10, MUTED);
        hintView.setText("上下 選擇　·　左右 調整　·　返回 上一層");
        hintView.setGravity(Gravity.CENTER);
        hintView.setPadding(0, px(8), 0, 0);
        panel.addView(hintView);

        return root;
    }

    /**
     * Full rebuild: clears old views and rows, resets preferred, sets the title and crumb, then
     * lets the page append fresh rows through the builders.
     */
    private void render(int focus, int scrollY) {
        Entry top = stack.peek();
        if (top == null) return;
        list.removeAllViews();
        rows.clear();
        preferred = null;
        titleView.setText(top.title);
        crumbView.setText(crumb());
        top.page.build(this);
        // wasShown is captured before shown is set, so preferred wins only on the first render of
        // this level.
        boolean wasShown = top.shown;
        top.shown = true;
        if (rows.isEmpty()) { top.shown = false; return; }   // 無可聚焦列：下次仍視為首次顯示
        View target;
        if (wasShown || preferred == null) {
            // The index is clamped into the current rows: a saved focus of 7 with only 5 rows
            // focuses the last row (index 4), and a negative value gives index 0.
            target = rows.get(Math.max(0, Math.min(focus, rows.size() - 1)));
        } else {
            target = preferred;   // 首次顯示：聚焦到預選項
        }
        // Scroll is applied before requestFocus, which may scroll further to bring the target into
        // view.
        scroll.scrollTo(0, scrollY);
        target.requestFocus();
        // Applies only to a fresh top-of-page state (scroll 0, index 0) without a preferred
        // target; a preselected item stays wherever focusing scrolled it.
        if (scrollY == 0 && focus == 0 && target != preferred) {
            // 版面就緒後再捲回頂端一次
            scroll.post(() -> scroll.scrollTo(0, 0));
        }
    }

    /** App 根名稱 › 中間各層（不含目前頁，已用大字顯示）；根頁僅顯示 App 名。 */
    private String crumb() {
        // Walks from the root up and stops one level short of the top. Example: appName A with
        // root S, then D, then top T gives A  ›  S  ›  D; at the root only A appears.
        StringBuilder sb = new StringBuilder(appName);
        Iterator<Entry> it = stack.descendingIterator();
        for (int i = 0; i < stack.size() - 1 && it.hasNext(); i++)
            sb.append("  ›  ").append(it.next().title);
        return sb.toString();
    }

    private int focusIndex() {
        // indexOf returns −1 when focus is outside rows or nothing is focused, and max turns that
        // into 0.
        View f = getCurrentFocus();
        return Math.max(rows.indexOf(f), 0);
    }

    /** iconRes=0 → 無前導圖示。 */
    private LinearLayout row(int iconRes, String label, String sub) {
        // Turns the resource into a Drawable and always requests tinting. An id of 0 gives a row
        // with no icon.
        return row(iconRes == 0 ? null : act.getDrawable(iconRes), true, label, sub);
    }

    /**
     * 面板列：前導圖示 → 標題（＋選填副標）。tintIcon=true 時圖示依狀態染色（20dp）；
     * false 時保留原圖色彩（26dp，用於 App 圖示）。
     */
    private LinearLayout row(Drawable leadIcon, boolean tintIcon, String label, String sub) {
        LinearLayout r = new LinearLayout(act);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setMinimumHeight(px(42));
        r.setPadding(px(12), px(5), px(10), px(5));
        r.setFocusable(true);
        r.setClickable(true);
        r.setBackground(rowBg());
        if (leadIcon != null) {
            ImageView iv = new ImageView(act);
            iv.setImageDrawable(leadIcon);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (tintIcon)
                iv.setImageTintList(states(FOCUS_FG, ICON));   // 聚焦換深色；閒置淡灰
            // Duplicating the parent state lets the tint list follow the row's focus.
            iv.setDuplicateParentStateEnabled(true);
            // Tinted symbol icons are 20dp with a 12dp gap; untinted app icons are 26dp with a
            // 10dp gap.
            int icon = px(tintIcon ? 20 : 26);
            LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(icon, icon);
            ilp.rightMargin = tintIcon ? px(12) : px(10);
            r.addView(iv, ilp);
        }
        LinearLayout text = new LinearLayout(act);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setDuplicateParentStateEnabled(true);
        TextView t = text(14, 0);
        t.setText(label);
        t.setTextColor(states(FOCUS_FG, ROW));
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        t.setDuplicateParentStateEnabled(true);
        text.addView(t);
        if (sub != null && !sub.isEmpty()) {
            TextView s = text(11, 0);
            s.setText(sub);
            s.setTextColor(states(FOCUS_SUB, MUTED));
            s.setSingleLine(true);
            s.setEllipsize(TextUtils.TruncateAt.END);
            s.setDuplicateParentStateEnabled(true);
            s.setPadding(0, px(1), 0, 0);
            text.addView(s);
        }
        r.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.bottomMargin = px(2);
        // Every row is appended to list and registered in rows here, so all builders based on
        // row() are focusable and their focus can be restored by index.
        list.addView(r, lp);
        rows.add(r);
        return r;
    }

    /** 開關視覺：圓角 track＋白色圓 knob（開時靠右）。 */
    private void paintSwitch(FrameLayout sw, boolean on) {
        // Rebuilds the track and knob on every call instead of animating. Gravity END puts the
        // knob on the right when the switch is on.
        sw.removeAllViews();
        GradientDrawable track = new GradientDrawable();
        track.setCornerRadius(px(10));
        track.setColor(on ? ACCENT : TRACK_OFF);
        sw.setBackground(track);
        View knob = new View(act);
        GradientDrawable kb = new GradientDrawable();
        kb.setShape(GradientDrawable.OVAL);
        kb.setColor(Color.WHITE);
        knob.setBackground(kb);
        FrameLayout.LayoutParams klp = new FrameLayout.LayoutParams(px(14), px(14),
                (on ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL);
        klp.leftMargin = px(3); klp.rightMargin = px(3);
        sw.addView(knob, klp);
    }

    private StateListDrawable chipBg(boolean active) {
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(FOCUS_BG);   // 聚焦／按下
        fill.setCornerRadius(px(10));
        GradientDrawable idle = new GradientDrawable();
        idle.setColor(0x14FFFFFF); // 閒置淡底
        idle.setCornerRadius(px(10));
        if (active) idle.setStroke(Math.max(1, px(1)), ACCENT);   // 目前選項加框
        StateListDrawable s = new StateListDrawable();
        s.addState(new int[]{android.R.attr.state_focused}, fill);
        s.addState(new int[]{android.R.attr.state_pressed}, fill);
        s.addState(new int[]{}, idle);
        s.setEnterFadeDuration(90);
        s.setExitFadeDuration(90);
        return s;
    }

    /**
     * Oval fills for the controls buttons, with the same state order as the other backgrounds.
     */
    private StateListDrawable circleBg() {
        GradientDrawable on = new GradientDrawable();   // 聚焦／按下：亮底圓
        on.setShape(GradientDrawable.OVAL);
        on.setColor(FOCUS_BG);
        GradientDrawable off = new GradientDrawable();  // 閒置：淡底圓
        off.setShape(GradientDrawable.OVAL);
        off.setColor(0x14FFFFFF);
        StateListDrawable s = new StateListDrawable();
        s.addState(new int[]{android.R.attr.state_focused}, on);
        s.addState(new int[]{android.R.attr.state_pressed}, on);
        s.addState(new int[]{}, off);
        s.setEnterFadeDuration(90);
        s.setExitFadeDuration(90);
        return s;
    }

    private StateListDrawable rowBg() {
        GradientDrawable focusBg = new GradientDrawable();
        focusBg.setColor(FOCUS_BG);
        focusBg.setCornerRadius(px(12));
        GradientDrawable idle = new GradientDrawable();
        idle.setColor(Color.TRANSPARENT);          // 閒置無底
        idle.setCornerRadius(px(12));
        StateListDrawable sl = new StateListDrawable();
        sl.addState(new int[]{android.R.attr.state_focused}, focusBg);
        sl.addState(new int[]{android.R.attr.state_pressed}, focusBg);
        sl.addState(new int[]{}, idle);
        sl.setEnterFadeDuration(90);               // 游標跳列時柔和切換
        sl.setExitFadeDuration(90);
        return sl;
    }

    /** 聚焦或按下 → active 色、其餘 → idle 色。 */
    private static ColorStateList states(int active, int idle) {
        // States are checked in order: focused, then pressed, then the empty set, which matches
        // anything. So idle applies only when neither of the first two is set.
        return new ColorStateList(
            new int[][]{
                new int[]{android.R.attr.state_focused},
                new int[]{android.R.attr.state_pressed},
                new int[]{}},
            new int[]{active, active, idle});
    }

    /**
     * A colour of 0 leaves the default text colour so callers can install a state list. Fully
     * transparent therefore cannot be requested through this argument.
     */
    private TextView text(float sp, int color) {
        TextView tv = new TextView(act);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        if (color != 0) tv.setTextColor(color);
        tv.setIncludeFontPadding(true);
        return tv;
    }

    /**
     * Limits p to the range 0 to size − 1: clamp(5, 3) is 2 and clamp(−1, 3) is 0. With size 0 the
     * result is 0.
     */
    private static int clamp(int p, int size) { return Math.max(0, Math.min(size - 1, p)); }
    /**
     * Rounds to the nearest pixel: 12dp at density 1.5 is 18 px, and 1dp at 1.5 rounds up to 2.
     */
    private int px(float dpVal) { return Math.round(dpVal * dp); }
}
