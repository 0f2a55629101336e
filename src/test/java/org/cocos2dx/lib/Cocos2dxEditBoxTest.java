/*
 * Robolectric tests that drive the edit box through its private JNI entry points with
 * TestGame.call, then call idle before checking the views and the text the engine receives. Each
 * test starts a fresh game and destroys it afterwards.
 */
package org.cocos2dx.lib;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.rt.lib.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class Cocos2dxEditBoxTest {
    private TestGame mGame;
    /**
     * Typed as Object because the edit box is reached only by method name through TestGame.call.
     */
    private Object mEditBox;
    private View mBox;
    private EditText mText;
    private Button mDone;

    @Before
    public void setUp() throws Exception {
        mGame = TestGame.started();
        mEditBox = TestGame.call(mGame.layout, "getCocos2dxEditBox");
        mBox = mGame.layout.findViewById(R.id.editbox_layout);
        mText = (EditText) mGame.layout.findViewById(R.id.editbox_text);
        mDone = (Button) mGame.layout.findViewById(R.id.editbox_done);
    }

    @After
    public void tearDown() {
        mGame.destroy();
    }

    private void show(String text, String confirmType) {
        TestGame.call(mEditBox, "showJNI", text, confirmType);
        // showJNI posts to the UI thread, so the test idles before reading the views.
        mGame.idle();
    }

    @Test
    public void textInputReachesTheEngine() throws Exception {
        assertEquals(View.GONE, mBox.getVisibility());
        // The expected labels are the English strings for send, search and done.
        show("hi", "send");
        assertEquals(View.VISIBLE, mBox.getVisibility());
        assertEquals("hi", mText.getText().toString());
        assertEquals("Send", mDone.getText().toString());
        // A second show with an empty default relabels the button of the box that is already
        // visible.
        show("", "search");
        assertEquals("Search", mDone.getText().toString());

        mText.setText("hello there");
        mDone.performClick();
        // The confirm reaches the engine through the GL thread, so the test waits for its log line
        // instead of asserting at once.
        mGame.awaitEngine("nativeOnKeyboardConfirm: hello there");
        assertEquals(View.GONE, mBox.getVisibility());
    }

    @Test
    public void unknownConfirmTypeSaysDoneAndHideHides() {
        // "jump" is not a known confirm type, so the label falls back to Done.
        show("x", "jump");
        assertEquals("Done", mDone.getText().toString());
        TestGame.call(mEditBox, "hideJNI");
        mGame.idle();
        assertEquals(View.GONE, mBox.getVisibility());
    }
}
