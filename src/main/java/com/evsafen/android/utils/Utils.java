/*
 * Gathers static helpers that the app calls from many places: building and styling spannable text,
 * showing deletion, info and plain alert dialogs, playing bundled sound assets, reading this
 * process's logcat output, posting work to the main thread, EventBus registration, and walking
 * TaskElement trees. Most helpers get the app context, resources or system services through
 * ResourcesExtensionsKt or the application instance rather than taking a Context. The deletion and
 * info dialogs each use a block flag in DialogUtils keyed by a class object. The flag is set
 * before the dialog is shown and cleared when it closes, so a second request while one is open
 * returns without showing anything.
 */
package com.evsafen.android.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.annimon.stream.Stream;
import com.evsafen.android.R;
import com.evsafen.android.TuskarrApplication;
import com.evsafen.android.extensions.Manager;
import com.evsafen.android.extensions.ResourcesExtensionsKt;
import com.evsafen.android.models.list.TaskElement;
import com.evsafen.android.services.IUpdateBlock;
import com.evsafen.android.widgets.dialogs.IDeletionDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.koin.java.KoinJavaComponent;

import timber.log.Timber;

public class Utils {

    /**
     * Resolves IUpdateBlock through Koin on each call; the dialog helpers use its modal to record
     * which dialog is open.
     */
    public static IUpdateBlock updateBlock() {
        return KoinJavaComponent.inject(IUpdateBlock.class).getValue();
    }

    public static String nextId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Width in pixels of the default display, read from the window service of the app context.
     */
    public static int getScreenWidth() {
        WindowManager wm = (WindowManager) ResourcesExtensionsKt.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * Colors the whole current text, from 0 to length; on an empty spannable the span covers
     * nothing. colorId is a color resource that getResColor turns into a color value.
     */
    public static void setForegroundColorSpan(final Spannable spannable, int colorId) {

        final int color = ResourcesExtensionsKt.getResColor(colorId);

        spannable.setSpan(
                new ForegroundColorSpan(color),
                0,
                spannable.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Shows a delete/cancel confirmation and reports the choice to the IDeletionDialog. The
     * builder is made before the block check, but nothing is shown while another deletion dialog
     * holds the AlertDialog.Builder block.
     */
    public static void makeDeletionDialog(int msgId, Context context, final IDeletionDialog dialog) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(msgId));
        builder.setCancelable(true);

        if (DialogUtils.isDialogBlocked(AlertDialog.Builder.class))
            return;

        // Blocking before show means a second call that arrives before this dialog closes returns
        // at the check above.
        DialogUtils.blockDialog(AlertDialog.Builder.class, true);

        // Runs on any dismissal, including back or an outside tap since the dialog is cancelable,
        // so the block and the modal flag are cleared even when no button was pressed;
        // builder.getClass() is exactly AlertDialog.Builder, the key blocked above.
        builder.setOnDismissListener(dialogInterface -> {
            dialog.onDismiss();
            updateBlock().getModal().setDeletionDialog(false);
            DialogUtils.blockDialog(builder.getClass(), false);
            DialogUtils.blockSwipe(false);
        });

        builder.setPositiveButton(context.getString(R.string.info_action_delete),
                (dialogInterface, which) -> {
                    // The modal flag is cleared before onOk runs, so the callback already sees no
                    // deletion dialog open.
                    updateBlock().getModal().setDeletionDialog(false);
                    dialog.onOk();
                    dialogInterface.dismiss();
                    DialogUtils.blockDialog(builder.getClass(), false);
                    DialogUtils.blockSwipe(false);
                });
        builder.setNegativeButton(context.getString(R.string.info_action_cancel),
                (dialogInterface, which) -> {
                    updateBlock().getModal().setDeletionDialog(false);
                    dialog.onCancel();
                    DialogUtils.blockDialog(builder.getClass(), false);
                    DialogUtils.blockSwipe(false);
                });

        builder.create().show();
        // Set after show; the dismiss listener and both buttons reset it to false.
        updateBlock().getModal().setDeletionDialog(true);
    }

    /**
     * Info dialogs use AlertDialog.class as their block key, separate from the deletion dialog's
     * key, so the two kinds do not block each other.
     */
    public static void makeInfoDialog(Context context, int resId) {

        if (DialogUtils.isDialogBlocked(AlertDialog.class))
            return;
        DialogUtils.blockDialog(AlertDialog.class, true);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(resId));
        builder.setCancelable(true);

        // The OK button and any dismissal both go through closeInfoDialog, so the block is cleared
        // whichever way the dialog closes.
        builder.setOnDismissListener(Utils::closeInfoDialog);
        builder.setPositiveButton(context.getString(android.R.string.ok),
                (dialogInterface, which) -> closeInfoDialog(dialogInterface));

        builder.create().show();
    }

    /**
     * Clears the info-dialog modal flag and the AlertDialog block, then dismisses; it is public so
     * code holding the DialogInterface can close the dialog the same way.
     */
    public static void closeInfoDialog(DialogInterface dialogInterface) {

        updateBlock().getModal().setInfoDialog(false);
        DialogUtils.blockDialog(AlertDialog.class, false);
        dialogInterface.dismiss();
    }

    public static SpannableString getUnderline(CharSequence string) {

        SpannableString spannableString = new SpannableString(string);
        // INCLUSIVE_EXCLUSIVE: text inserted at the start takes the underline, text inserted at
        // the end does not.
        spannableString.setSpan(new UnderlineSpan(), 0, string.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Makes the range start..end of text (end exclusive) clickable and colored with
     * R.color.profile_link; indices outside the text make setSpan throw.
     */
    public static SpannableString getLink(String text, int start, int end, View.OnClickListener onClick) {
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                onClick.onClick(widget);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // Turns off the underline that ClickableSpan draws by default, so the link shows
                // only by its color.
                ds.setUnderlineText(false);
            }
        };

        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(ResourcesExtensionsKt.getResColor(R.color.profile_link)),
                start, end, 0);

        return spannableString;
    }

    /**
     * Returns true if both are null or the first equals the second.
     */
    public static boolean compareObjects(Object object0, Object object1) {
        return (object0 == null && object1 == null)
                || object0 != null && object0.equals(object1);
    }

    /**
     * Возвращает строку порядкового числительного с окончанием - th, st, nd, rd, с учетом локализации.
     */
    public static String getNumeral(int num) {

        int res;

        // Picks the suffix resource by exact value: 1, 21 and 31 get st; 2 and 22 get nd; 3 and 23
        // get rd; every other value, including 11, 12 and 13, gets th. For 22, the info_text_nd
        // string is formatted with 22.
        switch (num) {
            case 1:
            case 21:
            case 31: res = R.string.info_text_st; break;
            case 2:
            case 22: res = R.string.info_text_nd; break;
            case 3:
            case 23: res = R.string.info_text_rd; break;
            default: res = R.string.info_text_th; break;
        }

        return String.format(ResourcesExtensionsKt.getResString(res), num);
    }

    public static int getResId(String resName, String resType) {
        // Looks up a resource id by name and type in the app package; getIdentifier returns 0 when
        // nothing matches.
        return ResourcesExtensionsKt.getAppResources().getIdentifier(resName, resType, ResourcesExtensionsKt.getAppPackageName());
    }

    @NonNull
    public static CharSequence wrapText(CharSequence text, int length) {
        // Cuts the text to length characters and appends an ellipsis: "abcdef" with length 4 gives
        // "abcd…", five characters. Text no longer than length comes back unchanged.
        return text.length() > length ? (text.subSequence(0, length)+"\u2026"):(text);
    }

    public static boolean checkPermission(String permission) {
        // Checks against the application context, so the result applies to the app as a whole.
        return PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(ResourcesExtensionsKt.getAppContext(), permission);
    }

    public static void playBellSound() {
        playSound("complete.wav");
    }

    public static void playErrorSound() {
        playSound("cannot_complete.wav");
    }

    /**
     * Each call makes a new MediaPlayer. It is released on completion or on failure. A missing
     * asset is logged and then rethrown as IllegalStateException.
     */
    public static void playSound(String file) {

        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            AssetFileDescriptor descriptor = ResourcesExtensionsKt.getAppAssetManager().openFd(file);
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            // prepare() is synchronous, so start() can follow directly.
            mediaPlayer.prepare();
            // The listener is attached before start(), so every clip is released when it ends.
            mediaPlayer.setOnCompletionListener(mediaPlayer1 -> mediaPlayer1.release());
            mediaPlayer.start();
        } catch (IOException e) {
            mediaPlayer.release();
            Timber.e(e);
            throw new IllegalStateException("Unable to find mp3 file");
        }
    }

    /**
     * Gets this process's logcat lines tagged [Tuskarr], each wrapped in a paragraph tag.
     */
    @NonNull
    public static StringBuilder getLog() {

        StringBuilder log = new StringBuilder();
        // The process id is matched as a substring, so any line containing those digits passes the
        // first test; the tag test then narrows the result.
        String pid = Integer.toString(android.os.Process.myPid());

        try {
            // -d dumps the current buffer and exits, so readLine reaches end of stream and the
            // loop ends; threadtime puts the pid in each line.
            String cmd[] = new String[] {"logcat", "-d", "-v", "threadtime"};
            Process process = Runtime.getRuntime().exec(cmd);

            BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = br.readLine()) != null) {
                if (line.contains(pid))
                    if (line.contains("[Tuskarr]")) {
                        log.append("<p>");
                        log.append(line);
                        log.append("</p>");
                    }
            }
            return log;
        } catch (IOException e) {
            Timber.e(e);
            // A read failure is logged and rethrown unchecked, so callers never get a partial log.
            throw new IllegalStateException(e);
        }
    }

    public static void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) ResourcesExtensionsKt.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        
        // Replaces the primary clip with plain text labeled Tuskarr.
        clipboard.setPrimaryClip(ClipData.newPlainText("Tuskarr", text));
    }

    /**
     * tag appears only in the log line; the runnable runs on the main thread after delayMillis.
     */
    public static void postDelayed(String tag, Runnable runnable, long delayMillis) {
        Timber.v("Post delayed action (" + tag + ") starts.");
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }

    public static void vibrate(long millis) {
        Vibrator v = (Vibrator) TuskarrApplication.Companion.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(millis);
    }

    /**
     * getLayoutParams is null until the view has params, so call this only once it has them;
     * setLayoutParams is what applies the change.
     */
    public static void setViewSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * A null list gives null; an empty list makes get(-1) throw IndexOutOfBoundsException.
     */
    public static <T> T getLastItem(List<T> list) {

        if (list == null)
            return null;

        return list.get(list.size() - 1);
    }

    /**
     * Follows getParentTask recursively up to the root; a task with no parent returns itself.
     */
    public static TaskElement getUpperLevelTaskElementParent(TaskElement taskElement) {
        TaskElement parentElement = taskElement.getParentTask();
        if (parentElement == null)
            return taskElement;
        return getUpperLevelTaskElementParent(parentElement);
    }

    /**
     * Descends to the deepest last visible child task, the element shown last under taskElement.
     * It stops at a task with no children list, a valid rolled task, or a task whose children hold
     * no visible TaskElement. Example: a root with visible tasks A and B, where B has visible C
     * and hidden D and C has no children, gives C.
     */
    public static TaskElement getLastTaskElementInHierarchy(TaskElement taskElement) {

        if (taskElement.getChildren() == null)
          return taskElement;

        // isRolled is read only on a valid element; an invalid one goes on to its children.
        boolean ok = taskElement.isValid();
        if (ok) {
            if (taskElement.isRolled())
                return taskElement;
        }

        List<TaskElement> visibleChildTasks = Stream.of(taskElement.getChildren())
                .filter(abstractListElement -> abstractListElement instanceof TaskElement)
                .map(element -> (TaskElement) element)
                .filter(TaskElement::isVisible)
                .toList();

        if (visibleChildTasks.isEmpty())
            return taskElement;

        TaskElement lastTaskElement = getLastItem(visibleChildTasks);
        if (lastTaskElement == null)
            return taskElement;

        return getLastTaskElementInHierarchy(lastTaskElement);
    }

    public static float getSystemFontScale() {

        try {

            // FONT_SCALE is the user's text size factor; a missing setting falls back to 1, the
            // unscaled size.
            return Settings.System.getFloat(ResourcesExtensionsKt.getAppContext().getContentResolver(), Settings.System.FONT_SCALE);

        } catch (Settings.SettingNotFoundException e) {
            Timber.e("Can not find SystemSettings to increase infotext icon size.");
            return 1;
        }
    }

    public static void hideKeyboard(View view) {

        if (view == null)
            return;
        // Uses the view's window token; a null view is ignored above.
        Manager.INSTANCE.getImm().hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Always posts, even from the main thread, so the runnable runs on a later loop pass, never
     * inline.
     */
    public static void runOnUiThread(Runnable runnable) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(runnable);
    }

    public static boolean inMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void sleep(long i) {
        try {
            // An interrupt ends the sleep early; the flag is set again so callers further up the
            // stack still see it.
            Thread.sleep(i);
        } catch (InterruptedException err) {
            Thread.currentThread().interrupt();
            Timber.e(err);
        }
    }

    /**
     * Resolves the string resource and shows it through the CharSequence overload.
     */
    public static void alert(@NonNull Context context, int resId) {
        alert(context, ResourcesExtensionsKt.getResString(resId));
    }

    /**
     * Plain message with an OK button; unlike the dialogs above, it takes no DialogUtils block.
     */
    public static void alert(@NonNull Context context, CharSequence msg) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, (dialog, id) -> {
            dialog.dismiss();
        });
        builder.create().show();
    }

    public static void registerEventBus(Object subscriber) {
        registerEventBus(true, subscriber);
    }

    /**
     * Registers only when condition is true and the subscriber is not yet registered, so calling
     * it twice registers once.
     */
    public static void registerEventBus(boolean condition, Object subscriber) {
        if (condition && !EventBus.getDefault().isRegistered(subscriber)) {
            Timber.v("EventBus:   register " + subscriber);
            EventBus.getDefault().register(subscriber);
        }
    }

    public static void unregisterEventBus(Object subscriber) {
        Utils.unregisterEventBus(true, subscriber);
    }

    /**
     * Unregisters only when condition holds and the subscriber is currently registered.
     */
    public static void unregisterEventBus(boolean condition, Object subscriber) {
        if (condition && EventBus.getDefault().isRegistered(subscriber)) {
            Timber.v("EventBus: unregister " + subscriber);
            EventBus.getDefault().unregister(subscriber);
        }
    }

    /**
     * Converts millimeters to pixels using the display metrics of the application's resources.
     */
    public static float mm2px(float value) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_MM, value,
                TuskarrApplication.Companion.getInstance().getResources().getDisplayMetrics());
    }
}
