/*
 * Lets a settings screen pick a time of day in a 24-hour dialog and stores it as seconds since
 * midnight. While the user scrolls, the picker's minute snaps to a multiple of ten. On
 * confirmation the hour and minute are read back, offered to the change listener, and persisted as
 * an int.
 */
package app.api;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.talritor.sm.R;

public class TimePreference extends DialogPreference {

	private int hour;
	private int minute;
	private TimePicker timePicker = null;
	private boolean ignoreChange = false;

	public TimePreference(Context context) {
		this(context, null);
	}

	public TimePreference(Context ctxt, AttributeSet attrs) {
		this(ctxt, attrs, 0);
	}

	public TimePreference(Context ctxt, AttributeSet attrs, int defStyle) {
		super(ctxt, attrs, defStyle);
		setPositiveButtonText(R.string.set);
		setNegativeButtonText(R.string.cancel);
	}

	/**
	 * For example, 07:30 gives 7*3600 + 30*60 = 27000.
	 */
	private int toSeconds() {
		return hour * 60 * 60 + minute * 60;
	}

	/**
	 * Integer division already floors, so 27000 gives 450 minutes, hour 7 and minute 30. A value
	 * of a day or more yields an hour past 23.
	 */
	private void setFromSeconds(int seconds) {
		int minutes = (int) Math.floor(seconds / 60);
		hour = (int) Math.floor(minutes / 60);
		minute = minutes - hour * 60;
	}

	@Override
	public CharSequence getSummary() {
		return String.format("%02d:%02d", hour, minute);
	}

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		// The dialog view is created before it is bound, so timePicker is already set here.
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
	}

	@Override
	protected View onCreateDialogView() {
		timePicker = new TimePicker(getContext());
		timePicker.setIs24HourView(true);
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
				// The setters below fire this listener again, and this flag stops that nested call
				// from snapping a second time.
				if (ignoreChange) return;

				// snap the minute to the nearest multiple of ten
				int min = minute % 10;
				if (min != 0) {
					// A remainder above 5 rounds up, so 36 becomes 40. A remainder of 5 or less
					// rounds down, so 35 becomes 30.
					float rounded = (float) min / 10;
					int new_min = minute - min + (rounded > 0.5 ? 10 : 0);
					// 57 rounds to 60, which wraps to 0 of the next hour (23:58 becomes 00:00).
					ignoreChange = true;
					if (new_min == 60) {
						new_min = 0;
						timePicker.setCurrentHour((hour + 1) % 24);
					}
					timePicker.setCurrentMinute(new_min);
					ignoreChange = false;
				}
			}
		});
		return timePicker;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// Clearing focus lets the picker commit any value still being edited before it is
			// read.
			timePicker.clearFocus();
			hour = timePicker.getCurrentHour();
			minute = timePicker.getCurrentMinute();
			setSummary(getSummary());
			int value = toSeconds();
			// The listener can reject the value. Only an accepted value is persisted and
			// announced.
			if (callChangeListener(value)) {
				persistInt(value);
				notifyChanged();
			}
		}
		super.onDialogClosed(positiveResult);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The XML default arrives as a String, which is why onSetInitialValue parses Strings.
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue) {
			if (defaultValue == null) {
				setFromSeconds(getPersistedInt(0));
			} else {
				// A String default is paired with a stored string and parsed, so non-numeric text
				// throws NumberFormatException.
				int value = defaultValue instanceof Integer ? getPersistedInt((Integer) defaultValue) : Integer.parseInt(getPersistedString((String) defaultValue));
				setFromSeconds(value);
			}
		} else {
			if (defaultValue == null) {
				setFromSeconds(0);
			} else {
				int value = defaultValue instanceof Integer ? (Integer) defaultValue : Integer.parseInt((String) defaultValue);
				setFromSeconds(value);
			}
		}
		setSummary(getSummary());
	}
}
