/*
 * Dialog built from the alert_dialog layout with two panels: a tips panel with title, buttons and
 * either a message or an editable field, and a download panel with a seek bar. Callers go through
 * createDialog, then init, then setMode and the chainable setters; the static mode factories do
 * exactly this and fill default texts. Button clicks and seek bar events are forwarded to optional
 * listeners that can be set at any time, because each handler looks the listener up when the event
 * fires.
 */
package com.quamenia.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quamenia.R;

public class QuameniaTipsDialog extends Dialog {

	private OnTextViewOnClickListener onClickListener;
	private onSeekBarChangeListener onChangeListener;
	private RelativeLayout tipRelativeLayout, downRelativeLayout;
	private TextView textViewMessage, textViewConcel, textViewConfirm, textViewProgress, textViewTitle;
	private SeekBar seekBar;
	private ClearableEditText editText;
	/**
	 * Values accepted by setMode; any other value leaves every panel's visibility as it was.
	 */
	public static final int MODE_PROGRESS = 0x01;
	public static final int MODE_TIPS = 0x02;
	public static final int MODE_EDITABLE = 0x03;

	public QuameniaTipsDialog(Context context) {
		super(context);
	}

	public QuameniaTipsDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Each call makes a new dialog. init() must follow before any setter, because the setters
	 * dereference view fields that only init() assigns.
	 */
	public static QuameniaTipsDialog createDialog(Context context) {
		QuameniaTipsDialog dialog = new QuameniaTipsDialog(context, R.style.CustomProgressDialog);
		dialog.setContentView(R.layout.alert_dialog);
		// Centers the dialog by setting gravity on the window's layout attributes.
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		return dialog;
	}

	public String getEditText()
	{
		// Reads the field found by init, holding what the user typed or what setText last put
		// there.
		return editText.getText().toString();
	}

	public void setHint(String msg)
	{
		editText.setHint(msg);
		// Unlike setEditTextHint, this also fixes the hint color to a light grey and does not
		// return the dialog for chaining.
		editText.setHintTextColor(Color.rgb(217, 217, 217));

	}

	/**
	 * This needs createDialog to have run, since views are found in the layout it sets. It
	 * defaults to the tips layout, with the progress layout hidden.
	 */
	public QuameniaTipsDialog init() {
		tipRelativeLayout = (RelativeLayout) findViewById(R.id.tips);
		downRelativeLayout = (RelativeLayout) findViewById(R.id.download);
		textViewConcel = (TextView) findViewById(R.id.cancel);
		textViewConfirm = (TextView) findViewById(R.id.comfirm);
		textViewMessage = (TextView) findViewById(R.id.message);
		textViewProgress = (TextView) findViewById(R.id.tx);
		textViewTitle = (TextView) findViewById(R.id.title);
		seekBar = (SeekBar) findViewById(R.id.seekBar1);
		editText = (ClearableEditText) findViewById(R.id.content);
		tipRelativeLayout.setVisibility(View.VISIBLE);
		downRelativeLayout.setVisibility(View.GONE);

		textViewConcel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is read at click time, so one set after init still receives the
				// click. With none set, the click does nothing, and the handler never dismisses
				// the dialog itself; that is left to the listener.
				if (QuameniaTipsDialog.this.getOnTextViewClickListener() != null) {
					onClickListener.onCancel(v, QuameniaTipsDialog.this);
				}
			}
		});

		textViewConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (QuameniaTipsDialog.this.getOnTextViewClickListener() != null) {
					onClickListener.onConfirm(v, QuameniaTipsDialog.this);
				}
			}
		});

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Each seek bar event is passed on the same way, only when a change listener is
				// present.
				if (QuameniaTipsDialog.this.getOnChangeListener() != null) {
					onChangeListener.onStopTrackingTouch(seekBar);
				}

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (QuameniaTipsDialog.this.getOnChangeListener() != null) {
					onChangeListener.onStartTrackingTouch(seekBar);
				}

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (QuameniaTipsDialog.this.getOnChangeListener() != null) {
					onChangeListener.onProgressChanged(seekBar, progress, fromUser);
				}
			}
		});

		return this;

	}

	public QuameniaTipsDialog setSeekBarEnable(boolean enable) {
		seekBar.setEnabled(enable);
		return this;
	}

	public QuameniaTipsDialog setMax(int max) {
		seekBar.setMax(max);
		return this;
	}

	public QuameniaTipsDialog setProgress(int progress) {
		seekBar.setProgress(progress);
		return this;
	}

	public QuameniaTipsDialog setMode(int mode) {
		switch (mode) {
		case MODE_PROGRESS:
			// The progress panel replaces the tips panel; the message and edit field visibility
			// stay as they were.
			downRelativeLayout.setVisibility(View.VISIBLE);
			tipRelativeLayout.setVisibility(View.GONE);
			break;
		case MODE_TIPS:
			tipRelativeLayout.setVisibility(View.VISIBLE);
			downRelativeLayout.setVisibility(View.GONE);
			// Tips and editable modes share the tips panel and differ only in whether the message
			// or the edit field is shown.
			textViewMessage.setVisibility(View.VISIBLE);
			editText.setVisibility(View.GONE);
			break;
		case MODE_EDITABLE:
			downRelativeLayout.setVisibility(View.GONE);
			tipRelativeLayout.setVisibility(View.VISIBLE);
			textViewMessage.setVisibility(View.GONE);
			editText.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
		return this;
	}

	public QuameniaTipsDialog setCancleText(String text) {
		textViewConcel.setText(text);
		return this;
	}

	public QuameniaTipsDialog setConfirmText(String text) {
		textViewConfirm.setText(text);
		return this;
	}

	public QuameniaTipsDialog setTitle(String title) {
		textViewTitle.setText(title);
		return this;
	}

	public QuameniaTipsDialog setMessage(String message) {
		textViewMessage.setText(message);
		return this;
	}

	public QuameniaTipsDialog setText(String message) {
		editText.setText(message);
		return this;
	}

	public void setOnTextViewClickListener(OnTextViewOnClickListener clickListener) {
		this.onClickListener = clickListener;
	}

	public OnTextViewOnClickListener getOnTextViewClickListener() {
		return onClickListener;
	}

	public onSeekBarChangeListener getOnChangeListener() {
		return onChangeListener;
	}

	public void setOnChangeListener(onSeekBarChangeListener onChangeListener) {
		this.onChangeListener = onChangeListener;
	}

	public QuameniaTipsDialog setTextViewProgress(String text) {
		textViewProgress.setText(text);
		return this;
	}

	public QuameniaTipsDialog setEditTextHint(String msg)
	{
		editText.setHint(msg);
		return this;
	}

	/**
	 * Each callback receives the tapped view and this dialog, so the listener can read getEditText
	 * or dismiss it.
	 */
	public interface OnTextViewOnClickListener {
		void onConfirm(View v, QuameniaTipsDialog dialog);

		void onCancel(View v, QuameniaTipsDialog dialog);
	}

	public interface onSeekBarChangeListener {
		void onStartTrackingTouch(SeekBar seekBar);

		void onStopTrackingTouch(SeekBar seekBar);

		void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser);
	}

	public static QuameniaTipsDialog modeEditAble(Context context)
	{
		// Each factory runs createDialog, init and setMode in that order, then sets the defaults
		// for its mode; none of them shows the dialog.
		QuameniaTipsDialog dialog = createDialog(context);
		dialog.init();
		dialog.setMode(MODE_EDITABLE);
		dialog.setConfirmText("确定");
		dialog.setCancleText("取消");
		return dialog;
	}

	public static QuameniaTipsDialog modeDownLoad(Context context)
	{
		QuameniaTipsDialog dialog = createDialog(context);
		dialog.init();
		dialog.setMode(MODE_PROGRESS);
		// The bar is disabled, so the user cannot drag it and it only displays progress. Its range
		// is 0 to 100, so setProgress takes values in that range.
		dialog.setSeekBarEnable(false);
		dialog.setMax(100);
		return dialog;
	}

	public static QuameniaTipsDialog modeUpdate(Context context)
	{
		QuameniaTipsDialog dialog = createDialog(context);
		dialog.init();
		dialog.setMode(MODE_TIPS);
		// Title, button texts and message are all fixed here, so the caller only adds a click
		// listener and shows the dialog.
		dialog.setTitle("更新提示");
		dialog.setConfirmText("立即更新");
		dialog.setCancleText("稍后更新");
		dialog.setMessage("检到新版本，现在更新？");
		return dialog;
	}

	public static QuameniaTipsDialog modeNomarl(Context context)
	{
		QuameniaTipsDialog dialog = createDialog(context);
		dialog.init();
		// The message is left empty for the caller to fill with setMessage.
		dialog.setMode(MODE_TIPS);
		dialog.setTitle("提示");
		dialog.setConfirmText("确定");
		dialog.setCancleText("取消");
		return dialog;
	}
}
