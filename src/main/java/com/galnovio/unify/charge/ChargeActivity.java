/*
 * An Android screen that tops up a user's balance with a prepaid card. It runs through three
 * panels in one ViewAnimator: child 0 shows loading or an error with a retry button, child 1 lists
 * card types, and child 2 is the card form. A sync request at start fills the card list through
 * clientDidSyncCardInfo. A list click loads that card's amounts into the form, and the OK button
 * checks the input before opening a confirmation dialog. Confirming sends the charge, and the
 * order id that comes back is polled with queryCharge until a final status arrives or 60 seconds
 * pass. Each outcome opens one of the numbered dialogs that onCreateDialog builds.
 */
package com.galnovio.unify.charge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.NumberKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.util.List;

public class ChargeActivity extends Activity implements CompoundButton.OnCheckedChangeListener, ChargeClientListener, AdapterView.OnItemClickListener {
	/**
	 * Intent extra holding the integer user id. A missing extra reads as -1, which onCreate treats
	 * as a start error.
	 */
	public static final String EXTRA_KEY_UID = "com.galnovio.sdk.uid";
	
	/**
	 * Ids passed to showDialog and removeDialog and switched on in onCreateDialog. Each must stay
	 * distinct because the Activity caches one dialog per id.
	 */
	private static final int DIALOG_CHECKBOX_IS_EMPTY = 0;
	private static final int DIALOG_CARD_IS_EMPTY = 1;
	private static final int DIALOG_PASSWORD_IS_EMPTY = 2;
	private static final int DIALOG_ACCOUNT_NUM_WRONG = 3;
	private static final int DIALOG_PSD_NUM_WRONG = 4;
	private static final int DIALOG_CONFIRM = 5;
	private static final int DIALOG_CONFIRM_PASSWORD = 6;
	private static final int DIALOG_PROGRESS_BAR = 7;
	private static final int DIALOG_OUT_TIME = 8;
	private static final int DIALOG_CHARGE_SUCCESS = 9;
	private static final int DIALOG_CHARGE_FAILED = 10;
	private static final int DIALOG_CHARGE_CONNECT_FAILED = 11;
	private static final int DIALOG_START_ERROR = 12;
	private static final int DIALOG_CHARGE_CARD_ERROR = 13;
	private static final int DIALOG_CHARGE_CARD_NO_ENOUGH_BALANCE_ERROR = 14;
	private static final int DIALOG_CHARGE_NETWORK_ERROR = 15;
	private static final int DIALOG_CHARGE_CARD_OR_PWD_FAILED = 16;
	
	/**
	 * Clock value, in milliseconds, stored when clientDidCharge receives the order id. isOutTime
	 * measures the 60-second polling window from it.
	 */
	private long lastTime;
	private int uid;
	/**
	 * Read from an extra in onCreate. It only decides between RESULT_OK and RESULT_CANCELED after
	 * a successful charge.
	 */
	private boolean isPayDirectly;
	private String mPassword;
	
	/**
	 * Index into cardMoney of the chosen amount, and also the id of its radio button. -1 means
	 * none is picked, which the OK button rejects; showChargeView resets it to -1.
	 */
	private int checkedId = -1;
	/**
	 * Created fresh on each list click with the pay type. The OK button then fills in the account,
	 * password and credit before requestCharge sends it.
	 */
	private CardInfo mCard;
	/**
	 * Synced card list. onItemClick indexes its cards by the clicked row position, so the list
	 * rows must be in the same order as cards.
	 */
	private CardsVerifications mCardVerifications;
	private CardsVerification mCardVerification;
	/**
	 * Rows of the selector list. buildPaySelectorView seeds it with one empty entry so the adapter
	 * has an array to count before any sync result arrives.
	 */
	private String[] cardsName;
	/**
	 * Amounts parsed from the chosen card's credit string. The OK button stores amount times 100
	 * as cardCredit, and the success dialog shows amount times 10 vouchers.
	 */
	private int[] cardMoney;
	/**
	 * Set by clientDidCharge and sent again with every status query for that charge.
	 */
	private String mOrderID;
	private List<Order> mOrders;

	private LinearLayout mainPanel;
	private TextView tvTitle;
	/**
	 * Child indexes are fixed by the add order in buildView: 0 is loading or error, 1 is the
	 * selector, 2 is the scrolled charge form. onKeyDown and the show methods depend on these
	 * numbers.
	 */
	private ViewAnimator vaContent;
	private LinearLayout llContainer;
	private ListView lvPaySelector;
	private LinearLayout chargePanel;
	private ProgressBar pbProgress;
	private TextView tvErrorHint;
	private Button btnRetry;
	private TextView tvHint;
	private LinearLayout radioGroup;
	private Button btnOK;
	private Button btnCancel;
	private EditText etCardNum;
	private EditText etCardPsd;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		uid = intent.getIntExtra(EXTRA_KEY_UID, -1);
		// With no user id, setContentView never runs, so only the start-error dialog appears, and
		// its button finishes the activity.
		if (uid == -1) {
			showDialog(DIALOG_START_ERROR);
		} else {
			isPayDirectly = intent.getBooleanExtra("com.galnovio.sdk.pay.directly", false);
			SessionManager.redirect(this);
			// Starts the card-info sync. clientDidFailWithError handles an OP_SYNC_CARDINFO
			// failure by showing the retry panel, whose button repeats this same call.
			SessionManager.syncCardInfo(-1);
			buildView();
			setContentView(mainPanel);
			// Child 0 starts with the spinner and "syncing" text, and Retry stays hidden until
			// showErrorHintView reveals it.
			showLoadingView();
		}
	}
	
	/**
	 * The Activity calls this the first time showDialog uses an id, and again after removeDialog.
	 * Messages are formatted here, so dialogs that read checkedId, cardMoney or mCardVerification
	 * show the values from creation time. Most buttons therefore remove their own dialog so the
	 * next showDialog rebuilds it.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DIALOG_CHECKBOX_IS_EMPTY:
			dialog = new AlertDialog.Builder(this)
			.setCancelable(false)
			.setTitle("注意")
			.setMessage("面额不能为空")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int whichButton) {
					removeDialog(DIALOG_CHECKBOX_IS_EMPTY);
				}
			})
			.create();
			break;
		case DIALOG_CARD_IS_EMPTY:
			dialog = new AlertDialog.Builder(this)
			.setCancelable(false)
			.setTitle("注意")
			.setMessage("帐号不能为空")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int whichButton) {
					removeDialog(DIALOG_CARD_IS_EMPTY);
					etCardNum.requestFocus();
				}
			})
			.create();
			break;
		case DIALOG_PASSWORD_IS_EMPTY:
			dialog = new AlertDialog.Builder(this)
			.setCancelable(false)
			.setTitle("注意")
			.setMessage("密码不能为空")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int whichButton) {
					removeDialog(DIALOG_PASSWORD_IS_EMPTY);
					etCardPsd.requestFocus();
				}
			})
			.create();		
			break;
		case DIALOG_ACCOUNT_NUM_WRONG:
			// mCardVerification is set only by a list click, and the OK button reaches this dialog
			// only from the charge form that such a click opens.
			dialog = new AlertDialog.Builder(this)
			.setCancelable(false)
			.setTitle("注意")
			.setMessage(String.format("您输入的卡号位数有误，%s的卡号位数为%d", mCardVerification.name, mCardVerification.accountNum))
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int whichButton) {
					removeDialog(DIALOG_ACCOUNT_NUM_WRONG);
					etCardNum.requestFocus();
				}
			})
			.create();
			break;
		case DIALOG_PSD_NUM_WRONG:
			dialog = new AlertDialog.Builder(this)
			.setCancelable(false)
			.setTitle("注意")
			.setMessage(String.format("您输入的密码位数有误，%s的密码位数为%d", mCardVerification.name, mCardVerification.passwordNum))
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int whichButton) {
					removeDialog(DIALOG_PSD_NUM_WRONG);
					etCardPsd.requestFocus();
				}
			})
			.create();
			break;
		case DIALOG_CONFIRM:
			TextView tv_hint = new TextView(this);
			tv_hint.setTextColor(Color.WHITE);
			// The Activity caches a dialog after showDialog until removeDialog is called. Each
			// button and Back therefore remove this dialog, so the next showDialog rebuilds it
			// with the current amount and card name.
			tv_hint.setText(String.format("您将使用一张%d元面额的%s充值，请确认。",
					cardMoney[checkedId],
					mCardVerification.name));
			final TextView tv_warning = new TextView(this);
			tv_warning.setTextColor(Color.RED);
			tv_warning.setText("如果您选择的充值卡面额与您实际充入的充值卡面额不符，将可能使本次充值失败且充值卡作废。");
			LinearLayout view = new LinearLayout(this);
			view.setOrientation(LinearLayout.VERTICAL);
			view.setPadding(10, 0, 10, 0);
			view.addView(tv_hint, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			view.addView(tv_warning, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			
			dialog = new AlertDialog.Builder(this)
			.setView(view)
			.setTitle("注意")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				// Removes the confirmation, sends the charge, then opens the progress dialog,
				// which stays until a result handler removes it.
				public void onClick(DialogInterface dialog, int whichButton) {
					removeDialog(DIALOG_CONFIRM);
					requestCharge();
					showDialog(DIALOG_PROGRESS_BAR);
				}
			})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int whichButton) {
					removeDialog(DIALOG_CONFIRM);
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				public void onCancel(DialogInterface dialog) {
					removeDialog(DIALOG_CONFIRM);
				}
			})
			.create();
			break;
		case DIALOG_CONFIRM_PASSWORD:
			TextView tvAccount = new TextView(this);
			tvAccount.setText("Test Account");
			final EditText etInput = new EditText(this);
			etInput.setHint("请输入您机锋帐号的密码");
			etInput.setTransformationMethod(new PasswordTransformationMethod());
			LinearLayout llView = new LinearLayout(this);
			llView.setOrientation(LinearLayout.VERTICAL);
			llView.addView(tvAccount, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			llView.addView(etInput, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			
			dialog = new AlertDialog.Builder(this)
			.setView(llView)
			.setTitle("注意")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int whichButton) {
					removeDialog(DIALOG_CONFIRM);
					mPassword = etInput.getEditableText().toString();
					clientDidCharge(null, "124");
					showDialog(DIALOG_PROGRESS_BAR);
				}
			})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int whichButton) {
					removeDialog(DIALOG_CONFIRM);
				}
			})
			.create();
			break;
		case DIALOG_PROGRESS_BAR:
			ProgressBar pb = new ProgressBar(this);
			TextView tvLoading = new TextView(this);
			tvLoading.setText("充值中");
			LinearLayout loadinView = new LinearLayout(this);
			loadinView.setPadding(10, 5, 10, 5);
			loadinView.setGravity(Gravity.CENTER);
			loadinView.addView(pb, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			loadinView.addView(tvLoading, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			
			// Not cancelable and without buttons, so only removeDialog(DIALOG_PROGRESS_BAR) in the
			// result handlers closes it.
			dialog = new AlertDialog.Builder(this)
			.setView(loadinView)
			.setCancelable(false)
			.create();
			break;
		case DIALOG_OUT_TIME:
			dialog = new AlertDialog.Builder(this)
			.setCancelable(false)
			.setTitle("注意")
			.setMessage("连接超时，请稍候查询")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int whichButton) {
					removeDialog(DIALOG_OUT_TIME);
				}
			})
			.create();
			break;
		case DIALOG_CHARGE_SUCCESS:
			// Example: an amount of 50 shows 50 yuan and 500 vouchers, the same ratio of 10 per
			// yuan given in the hint text of showChargeView.
			dialog = new AlertDialog.Builder(this)
			.setCancelable(false)
			.setTitle("注意")
			.setMessage(String.format("成功充值%d元，兑换%d兑换卷", cardMoney[checkedId], cardMoney[checkedId] * 10))
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int whichButton) {
					removeDialog(DIALOG_CHARGE_SUCCESS);
					// Either way the activity finishes. The result code only tells the caller
					// whether this screen was opened to pay directly.
					if (isPayDirectly) {
						setResult(RESULT_OK);
					} else {
						setResult(RESULT_CANCELED);
					}
					finish();
				}
			})
			.create();
			break;
		case DIALOG_CHARGE_FAILED:
			dialog = new AlertDialog.Builder(this)
			.setCancelable(false)
			.setTitle("注意")
			.setMessage("充值失败")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int whichButton) {
					removeDialog(DIALOG_CHARGE_FAILED);
				}
			})
			.create();
			break;
		case DIALOG_CHARGE_CONNECT_FAILED:
			dialog = new AlertDialog.Builder(this)
			.setCancelable(false)
			.setTitle("注意")
			.setMessage("网络连接失败，请重试")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int whichButton) {
					removeDialog(DIALOG_CHARGE_CONNECT_FAILED);
				}
			})
			.create();
			break;
		case DIALOG_START_ERROR:
			dialog = new AlertDialog.Builder(this)
			.setCancelable(false)
			.setTitle("注意")
			.setMessage("错误的用户ID")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(DIALOG_START_ERROR);
					// Closes the activity, which has no content on this path.
					finish();
				}
			})
			.create();
			break;
		case DIALOG_CHARGE_CARD_ERROR:
			dialog = new AlertDialog.Builder(this)
			.setCancelable(false)
			.setTitle("注意")
			.setMessage("卡号或密码错误，请检查后重新输入进行充值")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(DIALOG_CHARGE_CARD_ERROR);
				}
			})
			.create();
			break;
		case DIALOG_CHARGE_CARD_NO_ENOUGH_BALANCE_ERROR:
			dialog = new AlertDialog.Builder(this)
			.setCancelable(false)
			.setTitle("注意")
			.setMessage("该卡余额已不足，请更换充值卡后再试")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(DIALOG_CHARGE_CARD_NO_ENOUGH_BALANCE_ERROR);
				}
			})
			.create();
			break;
		case DIALOG_CHARGE_NETWORK_ERROR:
			dialog = new AlertDialog.Builder(this)
			.setCancelable(false)
			.setTitle("注意")
			.setMessage("十分抱歉，远端网络连接异常，本次换取未完成，请稍后再试")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(DIALOG_CHARGE_NETWORK_ERROR);
				}
			})
			.create();
			break;
		case DIALOG_CHARGE_CARD_OR_PWD_FAILED:
			dialog = new AlertDialog.Builder(this)
			.setCancelable(false)
			.setTitle("注意")
			.setMessage("十分抱歉，卡号或者密码错误，请更换充值卡后再试")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(DIALOG_CHARGE_CARD_OR_PWD_FAILED);
				}
			})
			.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	/**
	 * Back on the charge form (child 2) returns to the selector, just like the Cancel button. On
	 * the other children Back keeps its default behaviour.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && vaContent.getDisplayedChild() == 2) {
			showSelectorView();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The three build calls must come first because they create llContainer, lvPaySelector and
	 * chargePanel, which are added to the animator here in index order.
	 */
	private void buildView() {
		buildErrorHintView();
		buildPaySelectorView();
		buildChargeView();
		tvTitle = new TextView(this);
		tvTitle.setGravity(Gravity.CENTER);
		tvTitle.setBackgroundColor(Color.argb(255, 82, 82, 82));
		tvTitle.setPadding(0, 10, 0, 10);
		tvTitle.setTextSize(28);
		tvTitle.setText("充值");
		vaContent = new ViewAnimator(this);
		vaContent.addView(llContainer, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		vaContent.addView(lvPaySelector, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		ScrollView sv = new ScrollView(this);
		sv.addView(chargePanel, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		vaContent.addView(sv, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		mainPanel = new LinearLayout(this);
		mainPanel.setOrientation(LinearLayout.VERTICAL);
		mainPanel.addView(tvTitle, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		// Weight 1 lets the content take all the height left under the title.
		mainPanel.addView(vaContent, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
	}
	
	private void buildErrorHintView() {
		pbProgress = new ProgressBar(this);
		pbProgress.setIndeterminate(true);
		tvErrorHint = new TextView(this);
		LinearLayout llHintContainer = new LinearLayout(this);
		llHintContainer.setGravity(Gravity.CENTER);
		// Raw sizes in pixels for the small spinner beside the hint text.
		LinearLayout.LayoutParams pbParams = new LinearLayout.LayoutParams(18, 18);
		pbParams.rightMargin = 3;
		llHintContainer.addView(pbProgress, pbParams);
		llHintContainer.addView(tvErrorHint, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		btnRetry = new Button(this);
		btnRetry.setText("重试");
		btnRetry.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Repeats the sync from onCreate. It does not switch back to the loading view
				// itself; the next sync callback changes the panel.
				SessionManager.syncCardInfo(-1);
			}
		});
		
		llContainer = new LinearLayout(this);
		llContainer.setOrientation(LinearLayout.VERTICAL);
		llContainer.setGravity(Gravity.CENTER);
		llContainer.addView(llHintContainer, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		llContainer.addView(btnRetry, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}
	
	private void buildPaySelectorView() {
		lvPaySelector = new ListView(this);
		// The adapter reads cardsName directly, so it must not be null when the list is first
		// drawn.
		if (cardsName == null) {
			cardsName = new String[] {""};
		}
		PayAdapter adapter = new PayAdapter(this.getApplicationContext());
		lvPaySelector.setAdapter(adapter);
		lvPaySelector.setOnItemClickListener(this);
	}
	
	private void buildChargeView() {
		// Shared by both fields. It accepts only the digits 0 to 9 and asks for a numeric
		// keyboard, so the length checks in the OK button count digits.
		NumberKeyListener numericListener = new NumberKeyListener() {
			
			public int getInputType() {
				return InputType.TYPE_CLASS_NUMBER;
			}
			
			protected char[] getAcceptedChars() {
				return new char[] {'1', '2', '3', '4', '5', '6', '7', '8', '9', '0'};
			}
		};
		
		tvHint = new TextView(this);
		radioGroup = new LinearLayout(this);
		radioGroup.setOrientation(LinearLayout.VERTICAL);
		
		etCardNum = new EditText(this);
		etCardNum.setHint("卡号");
		etCardNum.setSingleLine(true);
		etCardNum.setKeyListener(numericListener);
		etCardPsd = new EditText(this);
		etCardPsd.setHint("密码");
		etCardPsd.setSingleLine(true);
		etCardPsd.setKeyListener(numericListener);
		btnOK = new Button(this);
		btnOK.setText("确定");
		btnOK.setOnClickListener(new View.OnClickListener() {
			
			// Checks run in order: amount chosen, card not empty, password not empty, card length,
			// password length. The first failure shows its dialog and stops. Example: if
			// accountNum is 17 and 16 digits are typed, DIALOG_ACCOUNT_NUM_WRONG appears.
			public void onClick(View v) {
				String card = etCardNum.getText().toString();
				String password = etCardPsd.getText().toString();
				if (checkedId == -1) {
					showDialog(DIALOG_CHECKBOX_IS_EMPTY);
				} else if (TextUtils.isEmpty(card)) {
					showDialog(DIALOG_CARD_IS_EMPTY);
				} else if (TextUtils.isEmpty(password)) {
					showDialog(DIALOG_PASSWORD_IS_EMPTY);
				} else if (card.length() != mCardVerification.accountNum) {
					showDialog(DIALOG_ACCOUNT_NUM_WRONG);
				} else if (password.length() != mCardVerification.passwordNum) {
					showDialog(DIALOG_PSD_NUM_WRONG);
				} else {
					mCard.cardAccount = card;
					mCard.cardPassword = password;
					// The credit stored is the amount times 100, so a 30 amount becomes 3000.
					mCard.cardCredit = cardMoney[checkedId] * 100;
					showDialog(DIALOG_CONFIRM);
				}
			}
		});
		btnCancel = new Button(this);
		btnCancel.setText("取消");
		btnCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Returns to the selector, which also removes this card's radio buttons.
				showSelectorView();
			}
		});
		
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setGravity(Gravity.CENTER);
		linearLayout.setPadding(10, 0, 10, 0);
		linearLayout.addView(btnOK, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
		linearLayout.addView(btnCancel, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
		
		chargePanel = new LinearLayout(this);
		chargePanel.setOrientation(LinearLayout.VERTICAL);
		chargePanel.setPadding(10, 5, 10, 0);
		chargePanel.addView(tvHint, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		chargePanel.addView(radioGroup, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		chargePanel.addView(etCardNum, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		chargePanel.addView(etCardPsd, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		chargePanel.addView(linearLayout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	// Lays out the amount radio buttons two per row; the button id is the index into cardMoney.
	private void buildRadioView() {
		RadioButton radio;
		LinearLayout layout = null;
		int size = cardMoney.length;
		for (int i = 0; i < size; i++) {
			// An even index starts a new row. The row is added to radioGroup when its second
			// button joins it, or at once if the even index is the last. Example: 5 amounts give
			// rows (0,1), (2,3) and (4).
			if (i % 2 == 0) {
				layout = new LinearLayout(this);
				radio = new RadioButton(this);
				radio.setText(String.format("%s元", String.valueOf(cardMoney[i])));
				radio.setId(i);
				radio.setOnCheckedChangeListener(this);
				layout.addView(radio, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
				if (i == size - 1) {
					radioGroup.addView(layout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				}
			} else {
				radio = new RadioButton(this);
				radio.setText(String.format("%s元", String.valueOf(cardMoney[i])));
				radio.setId(i);
				radio.setOnCheckedChangeListener(this);
				layout.addView(radio, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
				radioGroup.addView(layout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			}
		}
	}
	
	private void removeRadioView() {
		radioGroup.removeAllViews();
	}
	
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			// The id was set to the cardMoney index in buildRadioView. Events with isChecked
			// false, including those fired by onRadioButtonChanged, are ignored.
			checkedId = buttonView.getId();
			onRadioButtonChanged(checkedId);
		}
	}
	
	/**
	 * The buttons sit in separate row layouts instead of one RadioGroup, so exclusivity is kept by
	 * hand. Every id other than the chosen one is found under radioGroup and unchecked.
	 */
	private void onRadioButtonChanged(int id) {
		int size = cardMoney.length;
		for (int i = 0; i < size; i++) {
			if (i != id) {
				((RadioButton) radioGroup.findViewById(i)).setChecked(false);
			}
		}
	}

	/**
	 * Reads the outer cardsName on each call, so replacing that array and calling
	 * notifyDataSetChanged, as showSelectorView does, refreshes the rows.
	 */
	private class PayAdapter extends BaseAdapter {
		
		private Context mContext;

		public PayAdapter(Context context) {
			mContext = context;
		}

		public int getCount() {
			return cardsName.length;
		}

		public Object getItem(int position) {
			return cardsName[position];
		}

		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout listItem;
			ViewHolder holder;
			// A new row stores its TextView in a holder tag, so a recycled row only needs its text
			// set again.
			if (convertView == null) {
				holder = new ViewHolder();
				holder.text = new TextView(mContext);
				holder.text.setTextSize(20);
				holder.text.setPadding(10, 10, 0, 10);
				listItem = new LinearLayout(mContext);
				listItem.addView(holder.text, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				convertView = listItem;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String result = (String) getItem(position);
			holder.text.setText(result);
			return convertView;
		}
		
		class ViewHolder {
			TextView text;
		}
	}
	private void showLoadingView() {
		vaContent.setDisplayedChild(0);
		pbProgress.setVisibility(View.VISIBLE);
		tvErrorHint.setText("同步充值信息");
		btnRetry.setVisibility(View.GONE);
	}
	
	private void showErrorHintView() {
		vaContent.setDisplayedChild(0);
		pbProgress.setVisibility(View.GONE);
		tvErrorHint.setText("同步失败，请重试");
		btnRetry.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Refreshes the list from cardsName and shows child 1. It then drops the radio buttons so the
	 * next showChargeView builds a new set without keeping the old ones.
	 */
	private void showSelectorView() {
		BaseAdapter pa = (BaseAdapter) lvPaySelector.getAdapter();
		pa.notifyDataSetChanged();
		vaContent.setDisplayedChild(1);
		removeRadioView();
	}
	
	/**
	 * Clears the fields and the selection before building the radio buttons, so each card starts
	 * blank. It needs the mCardVerification and cardMoney that onItemClick sets first.
	 */
	private void showChargeView() {
		etCardNum.setText("");
		etCardPsd.setText("");
		checkedId = -1;
		buildRadioView();
		tvHint.setText(String.format("使用%s充值，1元面值可兑换10张兑换券。请选择与充值卡面额相同的选项，否则会导致换取失败且充值卡作废。",
				mCardVerification.name));
		vaContent.setDisplayedChild(2);
	}

	/**
	 * Stores the order id and starts the timeout clock before the first query. Every later query
	 * reuses both.
	 */
	public void clientDidCharge(ChargeClient client, String order) {
		mOrderID = order;
		lastTime = System.currentTimeMillis();
		requestQuery();
	}

	public void clientDidFailWithError(ChargeClient client, int opCode, int statusCode, String error) {
		// A failed charge closes the progress dialog with a connection message. A failed query
		// queries again until the timeout, the same as a pending status. A failed sync shows the
		// error panel with its retry button. Other opCodes do nothing.
		switch (opCode) {
		case ChargeClient.OP_CHARGE:
			removeDialog(DIALOG_PROGRESS_BAR);
			showDialog(DIALOG_CHARGE_CONNECT_FAILED);
			break;
		case ChargeClient.OP_QUERY_CHARGE:
			if (isOutTime()) {
				removeDialog(DIALOG_PROGRESS_BAR);
				showDialog(DIALOG_OUT_TIME);
			} else {
				requestQuery();
			}
			break;
		case ChargeClient.OP_SYNC_CARDINFO:
			showErrorHintView();
			break;
		}
	}

	/**
	 * Replaces the list rows and leaves the loading or error panel for the selector.
	 */
	public void clientDidSyncCardInfo(ChargeClient client, CardsVerifications cards) {
		mCardVerifications = cards;
		cardsName = mCardVerifications.getCardNames();
		showSelectorView();
	}

	/**
	 * Deliberately empty for every opCode.
	 */
	public void clientNoNeedUpdate(ChargeClient client, int opCode) {}

	/**
	 * 200 means success and 0 means not ready yet, which triggers another query. 700, 203 and 107
	 * each close the progress dialog and show their own message. Any other status closes the
	 * progress dialog and shows the failed message, as 700 does.
	 */
	public void clientDidQueryChargeResult(ChargeClient client, int status) {
		System.out.println("charge result statuts: " + status);
		if (status == 200) {
			removeDialog(DIALOG_PROGRESS_BAR);
			showDialog(DIALOG_CHARGE_SUCCESS);
		} else if (status == 0) {
			// result not available yet: keep polling until the timeout
			if (isOutTime()) {
				removeDialog(DIALOG_PROGRESS_BAR);
				showDialog(DIALOG_OUT_TIME);
			} else {
				requestQuery();
			}
		} else if (status == 700) {
			removeDialog(DIALOG_PROGRESS_BAR);
			showDialog(DIALOG_CHARGE_FAILED);
		} else if (status == 203) {
			removeDialog(DIALOG_PROGRESS_BAR);
			showDialog(DIALOG_CHARGE_CARD_OR_PWD_FAILED);
		} else if (status == 107) {
			removeDialog(DIALOG_PROGRESS_BAR);
			showDialog(DIALOG_CHARGE_CARD_NO_ENOUGH_BALANCE_ERROR);
		} else {
			removeDialog(DIALOG_PROGRESS_BAR);
			showDialog(DIALOG_CHARGE_FAILED);
		}
	}

	/**
	 * This list overload is empty; the status overload above handles charge results.
	 */
	public void clientDidQueryChargeResult(ChargeClient client, List<Order> orders) {}

	/**
	 * Example: a credit of "10,30,50" gives cardMoney {10, 30, 50}. Integer.parseInt throws on any
	 * piece that is not a plain integer, such as an empty piece from a leading comma.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mCard = new CardInfo();
		mCardVerification = mCardVerifications.cards.get(position);
		String[] tempCardMoney = mCardVerification.credit.split(",");
		int len = tempCardMoney.length;
		cardMoney = new int[len];
		for (int i = 0; i < len; i++) {
			cardMoney[i] = Integer.parseInt(tempCardMoney[i]);
		}
		mCard.payType = mCardVerification.pay_type;
		showChargeView();
	}

	/**
	 * True once more than 60000 ms have passed since lastTime, so a reply 61 s after the order id
	 * ends polling, while one at exactly 60 s queries again.
	 */
	private boolean isOutTime() {
		return (System.currentTimeMillis() - lastTime) > (60 * 1000);
	}

	/**
	 * Called from clientDidCharge and again after each pending or failed query, always with the
	 * current mOrderID.
	 */
	private void requestQuery() {
		SessionManager.queryCharge(mOrderID);
	}
	
	/**
	 * Sends the user id as a string, mPassword, the literal "sdk" and mCard as the OK button
	 * filled it.
	 */
	private void requestCharge() {
		SessionManager.charge(String.valueOf(uid), mPassword, "sdk", mCard);
	}
}
