/*
 * Binds three views inside the frame layout and moves text between them and the engine across two
 * threads. showJNI and hideJNI post their view changes to the UI thread, so they can be called
 * from any thread. The done button's click reads the text on the UI thread and posts
 * nativeOnKeyboardConfirm to the GL thread. The views are looked up once in the constructor, so
 * the layout must already contain them.
 */
package org.cocos2dx.lib;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.rt.lib.R;

/**
 * The text input box that the engine shows over the game. The done button hands the text to the
 * engine and hides the box.
 */
public class Cocos2dxEditBox {
    private final Cocos2dxFrameLayout mCocos2dxFrameLayout;
    private final View mEditBoxLayout;
    private final EditText mEditText;
    private final Button mDoneButton;

    public Cocos2dxEditBox(Cocos2dxFrameLayout cocos2dxFrameLayout) {
        mCocos2dxFrameLayout = cocos2dxFrameLayout;
        mEditBoxLayout = cocos2dxFrameLayout.findViewById(R.id.editbox_layout);
        mEditText = cocos2dxFrameLayout.findViewById(R.id.editbox_text);
        mDoneButton = cocos2dxFrameLayout.findViewById(R.id.editbox_done);
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read on the UI thread and captured as a String, because views belong
                // to the UI thread and the field may change before the GL task runs.
                final String text = mEditText.getText().toString();
                mCocos2dxFrameLayout.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        nativeOnKeyboardConfirm(text);
                    }
                });
                // The box hides at once, without waiting for the engine to take the text.
                hide();
            }
        });
    }

    private static native void nativeOnKeyboardConfirm(String text);

    /**
     * confirmType is one of "done", "go", "next", "search" and "send", the done button's word;
     * any other shows "done".
     */
    private void showJNI(final String defaultValue, final String confirmType) {
        // Every view change here runs on the UI thread, whatever thread called showJNI.
        mCocos2dxFrameLayout.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDoneButton.setText(confirmWord(confirmType));
                mEditText.setText(defaultValue);
                // Puts the cursor after the default text, at 2 for "hi".
                mEditText.setSelection(mEditText.getText().length());
                mEditBoxLayout.setVisibility(View.VISIBLE);
                mEditText.requestFocus();
            }
        });
    }

    private void hideJNI() {
        mCocos2dxFrameLayout.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hide();
            }
        });
    }

    /**
     * Called by both the done click and hideJNI, and always on the UI thread.
     */
    private void hide() {
        mEditBoxLayout.setVisibility(View.GONE);
    }

    private static int confirmWord(String confirmType) {
        // Calling equals on the literal lets a null confirmType fall through to done.
        if ("go".equals(confirmType)) {
            return R.string.go;
        } else if ("next".equals(confirmType)) {
            return R.string.next;
        } else if ("search".equals(confirmType)) {
            return R.string.search;
        } else if ("send".equals(confirmType)) {
            return R.string.send;
        }
        return R.string.done;
    }
}
