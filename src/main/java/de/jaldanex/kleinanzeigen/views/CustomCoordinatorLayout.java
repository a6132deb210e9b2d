/*
 * A CoordinatorLayout whose scroll position survives a state save and restore. onSaveInstanceState
 * wraps the parent's state in a SavedState together with the current scrollX and scrollY.
 * onRestoreInstanceState unwraps it, restores the parent's state and scrolls back to the saved
 * position.
 */
package de.jaldanex.kleinanzeigen.views;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class CustomCoordinatorLayout extends CoordinatorLayout {

	public CustomCoordinatorLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		ss.scrollX = this.getScrollX();
		ss.scrollY = this.getScrollY();

		return ss;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// A state that this class didn't create goes straight to the parent, unchanged.
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.superState);
		this.scrollTo(ss.scrollX, ss.scrollY);
	}

	static class SavedState extends View.BaseSavedState {
		Parcelable superState;
		int scrollX;
		int scrollY;

		SavedState(Parcelable superState) {
			// The base class gets EMPTY_STATE, while the parent's state is kept in its own field
			// and written to the parcel separately.
			super(View.BaseSavedState.EMPTY_STATE);
			this.superState = superState;
		}

		/**
		 * Reads in exactly the order writeToParcel writes: base state, parent state, scrollX,
		 * scrollY. Changing one order without the other breaks the restore.
		 */
		private SavedState(Parcel in) {
			super(in);
			this.superState = in.readParcelable(CoordinatorLayout.SavedState.class.getClassLoader());
			this.scrollX = in.readInt();
			this.scrollY = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeParcelable(this.superState, flags);
			out.writeInt(this.scrollX);
			out.writeInt(this.scrollY);
		}

		public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
