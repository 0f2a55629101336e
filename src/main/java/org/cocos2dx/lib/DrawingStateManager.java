/*
 * Keeps a stack of DrawingState whose top is the current state, changed in place by callers. save
 * pushes a copy of the top, restore pops, and reset returns the stack to one fresh default state.
 */
package org.cocos2dx.lib;

import android.util.Log;

import java.util.Stack;

public class DrawingStateManager {
    private final static String TAG = "DrawingStateManager";

    private Stack<DrawingState> mDrawingStateStack = new Stack<>();

    public DrawingStateManager() {
        mDrawingStateStack.push(new DrawingState());
    }

    public void save() {
        mDrawingStateStack.push(new DrawingState(mDrawingStateStack.peek()));
    }

    /**
     * The bottom state is never popped: after one save, two restores return true and then false
     * with a warning.
     */
    public boolean restore() {
    	if (mDrawingStateStack.size() > 1)
    	{
    		mDrawingStateStack.pop();
            return true;
    	}
    	else
    	{
    		Log.w(TAG, "mDrawingStateStack size isn't greater than 1, size: " + mDrawingStateStack.size());
            return false;
    	}
    }

    public void reset() {
        mDrawingStateStack.clear();
        mDrawingStateStack.push(new DrawingState());
    }

    public DrawingState getCurrentDrawingState() {
        return mDrawingStateStack.peek();
    }

}
