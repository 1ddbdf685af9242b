package com.torteno.updatedDesign.report;
import static android.graphics.Color.TRANSPARENT;

import android.Manifest;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.torteno.CommonMethods;
import com.torteno.QuestionsData;
import com.torteno.R;
import com.torteno.updatedDesign.BaseFragment;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that builds the report form one question row at a time. Rows share the
 * selected-question fields, so any action that depends on them sets them first.
 */
public class AddReportFragment extends BaseFragment {
	private EditText pSelectedTextBlock;

	private QuestionsData pSelectedQuestion;
	private boolean bIsAnyChangeInReportAnswers;
	private Context context;
	private ArrayList<QuestionsData> pReportSourceArray;
	private final List<View> viewstoexpand = new ArrayList<>();
	private LinearLayout tempImageLayout;

	private LayoutInflater linf;

	private String csOverViewDoc;
	private String pReportName;

	/**
	 * Builds one report row for a question and adds it to the report layout. nReportQuestionIndex
	 * must be the question's position in pReportSourceArray, because the comment watcher looks it
	 * up there.
	 */
	void AddNewReportCellV1(final QuestionsData pDataItem, final int nReportQuestionIndex) {
		View promptsView = linf.inflate(R.layout.report_row_v2, null);
		JSONObject pAnswersDictionary = pDataItem.pAnswersDictionary;
		final TextView txtQuestionIndex = promptsView.findViewById(R.id.txt_question_index);
		final TextView txtQuestion = promptsView.findViewById(R.id.question_text);
		final ImageView tagImageView = promptsView.findViewById(R.id.tag_imageView);
		final ImageView redDotImageView = promptsView.findViewById(R.id.red_dot_imageView);
		final Button overviewDocBtn = promptsView.findViewById(R.id.overview_doc_button);
		final Button expand_overview_btn = promptsView.findViewById(R.id.expand_overview_button);
		final Button speech_button = promptsView.findViewById(R.id.speech_button);
		final Button camera_button = promptsView.findViewById(R.id.camera_button);
		final ImageButton remove_comment = promptsView.findViewById(R.id.btn_remove_comment);
		final TextView OverView_Label = promptsView.findViewById(R.id.overview_text);
		final TextView textPrevCommentsHeading = promptsView.findViewById(R.id.text_prev_comments_heading);
		final LinearLayout customLayout = promptsView.findViewById(R.id.custome_layout);
		final LinearLayout comments_layout = promptsView.findViewById(R.id.comments_layout);
		final LinearLayout images_layout = promptsView.findViewById(R.id.images_layout);
		final EditText pCommentsTextView = promptsView.findViewById(R.id.text_new_comments_text);
		final LinearLayout barcodeRow = promptsView.findViewById(R.id.barcode_row);
		final ImageButton btn_remove_barcode = promptsView.findViewById(R.id.btn_remove_barcode);
		final Button btn_add_barcode = promptsView.findViewById(R.id.btn_add_barcode);
		final EditText pTextBlock = promptsView.findViewById(R.id.text_barcode);


		//signature
		final LinearLayout signature_row = promptsView.findViewById(R.id.signature_row);
		final LinearLayout signature_area = promptsView.findViewById(R.id.signature_area);
		final ImageButton btn_remove_signature = promptsView.findViewById(R.id.btn_remove_signature);
		final Button btn_add_signature = promptsView.findViewById(R.id.btn_add_signature);


		pCommentsTextView.setClickable(true);
		// Tapping anywhere on the row outside an input hides the keyboard.
		promptsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideKeyboard();
			}
		});
		pCommentsTextView.setFocusableInTouchMode(true);
		pTextBlock.setClickable(true);
		pTextBlock.setFocusableInTouchMode(true);
		pTextBlock.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				if (!b) {
					hideKeyboard();
				}
			}
		});
		pCommentsTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				if (!b) {
					hideKeyboard();

				}
			}
		});
		// Barcode rows drop the camera and microphone buttons and show the barcode row instead.
		// The allowComments and allowPhotos checks below can still make those buttons visible, but
		// no click listeners are set on them for Barcode.
		if (pDataItem.pType.equalsIgnoreCase("Barcode")) {
			camera_button.setBackgroundResource(R.drawable.barcode_reader);
			speech_button.setBackgroundResource(R.drawable.erase_icon);
			camera_button.setVisibility(View.GONE);
			speech_button.setVisibility(View.GONE);
			barcodeRow.setVisibility(View.VISIBLE);
		} else {
			barcodeRow.setVisibility(View.GONE);
		}
		// Set values for cell's elements
		// Sequence Number
		String csSequenceNumber = GetCompleteSequenceNumber(pDataItem);
		txtQuestionIndex.setText(csSequenceNumber);
		// Question
		txtQuestion.setText(pDataItem.pLabel);

		// Icon Image
		if (pDataItem.iconImagePath.length() > 0) {
			String csIconImagePath = GetFilePath(pDataItem.iconImagePath);
			if (csIconImagePath != null) {
				LoadIconImage(csIconImagePath, tagImageView);
			}

			// The extra left margin applies only when an icon is present and validation passed; a
			// failed row shows the red dot instead.
			if (!pDataItem.bIsValidationFailed){
				LinearLayout.LayoutParams textIndexLayoutParams = (LinearLayout.LayoutParams) txtQuestion.getLayoutParams();
				textIndexLayoutParams.setMargins(5, 0, 0, 0);
			}

		}

		// Red Dot Image
		redDotImageView.setVisibility(pDataItem.bIsValidationFailed ? View.VISIBLE : View.GONE);

		// Overview Doc
		if (pDataItem.pOverviewDoc.length() <= 0) {
			overviewDocBtn.setVisibility(View.GONE);
		}

		// Expand/Collapse
		boolean bIsOverviewVisible = pDataItem.bIsOverviewVisible;
		if (bIsOverviewVisible) {
			expand_overview_btn.setBackgroundResource(R.drawable.dots_vertical);
		} else {
			expand_overview_btn.setBackgroundResource(R.drawable.dots_horizontal);
		}

		// With an empty overview there is nothing to expand, so the toggle button is hidden.
		if (pDataItem.pOverview.length() <= 0)
			expand_overview_btn.setVisibility(View.GONE);
		else {
			expand_overview_btn.setVisibility(View.VISIBLE);
		}

		// Overview Label Text
		if (bIsOverviewVisible) {
			// The text is set in both branches so a later expand from the button has content
			// without rebuilding the row.
			OverView_Label.setText(pDataItem.pOverview);
		} else {
			OverView_Label.setText(pDataItem.pOverview);
			OverView_Label.setVisibility(View.GONE);
		}

		// Comments Text
		if (!pDataItem.bIsCommentsVisible) {
			comments_layout.setVisibility(View.GONE);
			textPrevCommentsHeading.setVisibility(View.GONE);
		} else {

			String csComment = "";
			// The saved comment is loaded here only when comments start visible; otherwise it is
			// loaded when the microphone button expands them.
			if (pAnswersDictionary.length() > 0 && ((pAnswersDictionary.has("comment")))) {
				try {
					csComment = pAnswersDictionary.getString("comment");
					pCommentsTextView.setText(csComment);
				} catch (JSONException jsonError) {
					jsonError.printStackTrace();
				}
			}

		}

		// Show/Hide Micophone button.
		if (pDataItem.allowComments) {
			speech_button.setVisibility(View.VISIBLE);
		} else {
			speech_button.setVisibility(View.GONE);
		}

		// Show/Hide Camera Buttons
		if (pDataItem.allowPhotos == true) {
			camera_button.setVisibility(View.VISIBLE);
			images_layout.setVisibility(View.VISIBLE);

			// tempImageLayout and pSelectedQuestion are single fields shared by every row, so they
			// hold whichever row set them last. They are set here before loadSavedImages and set
			// again on each camera click.
			tempImageLayout= images_layout;
			pSelectedQuestion = pDataItem;
			loadSavedImages(images_layout);
		} else {
			camera_button.setVisibility(View.GONE);
			images_layout.setVisibility(View.GONE);
		}
                /*
                    To Generate Document Overview
                 */

		overviewDocBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Stored in a field so the permission callback opens the document of the row that
				// was tapped last.
				csOverViewDoc = pDataItem.pOverviewDoc;
				Dexter.withContext(context)
						.withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
								Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(new MultiplePermissionsListener() {
					@Override
					public void onPermissionsChecked(MultiplePermissionsReport report) {
						if (report.areAllPermissionsGranted()) {
							CommonMethods.openAttachedFile(myContext, csOverViewDoc);
						} else {
							showDialogDeniedStoragePermission();


						}
					}

					@Override
					public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
						logd("mLogs", "onPermissionRationaleShouldBeShown ");

						// No rationale is shown; the request continues and the outcome arrives in
						// onPermissionsChecked.
						token.continuePermissionRequest();
					}
				}).check();

			}
		});


                /*
                    On Expand Overview Button Click Listener
                 */
		expand_overview_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (pDataItem.bIsOverviewVisible) {
					pDataItem.bIsOverviewVisible = false;
					OverView_Label.setVisibility(View.GONE);
					expand_overview_btn.setBackgroundResource(R.drawable.dots_horizontal);
				} else {
					pDataItem.bIsOverviewVisible = true;
					OverView_Label.setVisibility(View.VISIBLE);
					expand_overview_btn.setBackgroundResource(R.drawable.dots_vertical);
				}
			}

		});


                /*
                    On Camera Button Click Listener

                 */
		if (!pDataItem.pType.equalsIgnoreCase("Barcode")) {
			camera_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Point the shared fields back at this row before picking a file, since
						// other rows may have overwritten them after this row was built.
						tempImageLayout= images_layout;
						pSelectedQuestion = pDataItem;
						JSONObject jsonObject = pSelectedQuestion.pAnswersDictionary;
						JSONArray jsonArray = jsonObject.getJSONArray("images");
						// At most 4 images per question; the fifth attempt only shows a message.
						// If "images" is missing, getJSONArray throws, the exception is caught and
						// nothing opens.
						if (jsonArray.length() >= 4) {

							CommonMethods.showCutomMessage(getString(R.string.msg_cannot_add_more_photos), myContext);

						} else {
							showfiletype2();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			});
		}


        /*
            On Comments HideShow button click listener

         */

		if (!pDataItem.pType.equalsIgnoreCase("Barcode")) {
			speech_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (pDataItem.bIsCommentsVisible) {

						collapse(comments_layout);
						textPrevCommentsHeading.setVisibility(View.GONE);
						pDataItem.bIsCommentsVisible = false;
						textPrevCommentsHeading.clearFocus();
					} else {
						pDataItem.bIsCommentsVisible = true;
						expand(comments_layout);
						textPrevCommentsHeading.setVisibility(View.VISIBLE);
						pCommentsTextView.setFocusable(true);
						pCommentsTextView.setFocusableInTouchMode(true);
						pCommentsTextView.setCursorVisible(true);
						pCommentsTextView.requestFocus();
						// The comments field takes focus, but the keyboard is hidden until the
						// user taps it.
						hideKeyboard();
						JSONObject jsonObject = pDataItem.pAnswersDictionary;
						if (jsonObject.length() > 0) {
							if ((jsonObject.has("comment"))) {
								try {
									String cscomment = jsonObject.getString("comment");
									pCommentsTextView.setText(cscomment);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
						// Places the cursor after the existing comment so typing appends.
						pCommentsTextView.setSelection(pCommentsTextView.getText().length());
					}
				}
			});
		}

                /*
                Making Inline Class inner to access outer class members


                 */
		class MyCustomTextWatcher implements TextWatcher {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				bIsAnyChangeInReportAnswers = true;
				commentsFieldValueHasChanged(pDataItem, pCommentsTextView.getText().toString(), true);

				// The row finds its own entry in pReportSourceArray by the index it was built
				// with. getString throws when there is no "comment" key; that is caught and only
				// affects the log line.
				QuestionsData pTempReportObject = pReportSourceArray.get(nReportQuestionIndex);
				JSONObject localReportAnswers = pTempReportObject.pAnswersDictionary;

				try {
					Log.d("index :--->", localReportAnswers.getString("comment"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

                /*
                    On comments clear textbox button click listener.
                 */
		remove_comment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Setting empty text also runs MyCustomTextWatcher, which reports the empty
				// comment as well.
				pCommentsTextView.setText("");
				bIsAnyChangeInReportAnswers = true;
				commentsFieldValueHasChanged(pDataItem, pCommentsTextView.getText().toString(), true);

			}
		});
		// Attached after the initial comment is set above, so building the row does not count as a
		// change. Later setText calls, including the load on expand and the clear button, do run
		// the watcher.
		pCommentsTextView.addTextChangedListener(new MyCustomTextWatcher());

                /*
                    For Creating TextBlock and TextLine UI Inline

                 */
		if (pDataItem.pType.equalsIgnoreCase("TextBlock") || pDataItem.pType.equalsIgnoreCase("TextLine") || pDataItem.pType.equalsIgnoreCase("Barcode")) {
			final LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			RelativeLayout text_area_temp = new RelativeLayout(myContext);
			final ImageButton remove_text_button = new ImageButton(myContext);
			// Barcode reuses the field from the inflated barcode row; the other types get a new
			// EditText that is wrapped with a clear button further down.
			final EditText text_area = pDataItem.pType.equalsIgnoreCase("Barcode") ? pTextBlock : new EditText(myContext);
			RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			if (pDataItem.pType.equalsIgnoreCase("TextBlock")) {
				text_area_temp.setBackgroundResource(R.drawable.textview_border);
				text_area_temp.setLayoutParams(layout);
				parms.setMargins((int) CommonMethods.pxFromDp(myContext, 2), 0, 0, 0);
				text_area.setPadding(0, 0, 0, 0);
				text_area.setLayoutParams(parms);
				text_area.setBackgroundColor(TRANSPARENT);
				// A Scroller and ScrollingMovementMethod let the 4-line block scroll inside its
				// border instead of growing without limit.
				text_area.setScroller(new Scroller(myContext));
				text_area.setMinLines(4);
				text_area.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				text_area.setTextSize(18);
				text_area.setVerticalScrollBarEnabled(true);
				text_area.setGravity(Gravity.CENTER_VERTICAL);
				text_area.setClickable(true);
				text_area.setFocusableInTouchMode(true);
				text_area.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View view, boolean b) {
						if (!b) {
							hideKeyboard();

						}
					}
				});
				text_area.setMovementMethod(new ScrollingMovementMethod());
			} else if (pDataItem.pType.equalsIgnoreCase("TextLine")) {
				text_area_temp.setBackgroundResource(R.drawable.textview_border);
				text_area_temp.setLayoutParams(layout);
				parms.setMargins((int) CommonMethods.pxFromDp(myContext, 2), 0, 0, 0);
				text_area.setLayoutParams(parms);
				text_area.setPadding(0, 0, 0, 0);
				text_area.setBackgroundColor(TRANSPARENT);
				text_area.setTextSize(16);
				text_area.setGravity(Gravity.CENTER_VERTICAL);
				text_area.setClickable(true);
				text_area.setFocusableInTouchMode(true);
				text_area.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View view, boolean b) {
						if (!b) {
							hideKeyboard();

						}
					}
				});
				if (pDataItem.pType.equalsIgnoreCase("Barcode")) {
					text_area.setEnabled(false);
					camera_button.setVisibility(View.VISIBLE);
					speech_button.setVisibility(View.VISIBLE);
				}
			}

			if (pDataItem.pType.equalsIgnoreCase("Barcode")) {
				if (text_area.getText().toString().length() > 0) {
					btn_remove_barcode.setVisibility(View.VISIBLE);
				} else {
					btn_remove_barcode.setVisibility(View.GONE);
				}

				btn_add_barcode.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The scan result comes back after the fragment is resumed, so the target
						// field is kept in a field rather than passed along.
						pSelectedTextBlock = text_area;
						IntentIntegrator.forSupportFragment(AddReportFragment.this).initiateScan();

					}
				});

				btn_remove_barcode.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Clearing the barcode text runs MyCustomTextWatcher2, which records the
						// empty answer.
						text_area.setText("");
						btn_remove_barcode.setVisibility(View.GONE);
					}
				});
			}

			class MyCustomTextWatcher2 implements TextWatcher {

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {


				}

				@Override
				public void afterTextChanged(Editable s) {
					bIsAnyChangeInReportAnswers = true;
					textLineFieldAnswerValueHasChanged(pDataItem, text_area.getText().toString(), true);
					// The clear button is shown only while the field holds text.
					if (text_area.getText().toString().length() <= 0) {
						remove_text_button.setVisibility(View.GONE);
					} else {
						remove_text_button.setVisibility(View.VISIBLE);
					}


				}
			}

			// Attached before the saved answer is loaded below, so setting that answer also runs
			// afterTextChanged, sets bIsAnyChangeInReportAnswers and passes the loaded text to
			// textLineFieldAnswerValueHasChanged.
			text_area.addTextChangedListener(new MyCustomTextWatcher2());

			if (pAnswersDictionary != null) {
				try {

					// Only the first element of "answers" is shown. A missing "answers" key throws
					// JSONException, which is caught and leaves the field empty.
					JSONArray jsonArray = pAnswersDictionary.getJSONArray("answers");
					if (jsonArray != null && jsonArray.length() > 0) {
						String csAnswer = jsonArray.getString(0);
						text_area.setText(csAnswer);
						text_area.setSelection(csAnswer.length());
						remove_text_button.setVisibility(View.GONE);
						btn_remove_barcode.setVisibility(View.GONE);
					} else {
						remove_text_button.setVisibility(View.VISIBLE);
						btn_remove_barcode.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Barcode fields stay in the inflated barcode row; only TextBlock and TextLine are
			// wrapped with a clear button and added to customLayout.
			if (!pDataItem.pType.equalsIgnoreCase("Barcode")) {
				RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// The clear button is 25 dp square.
				relativeParams.height = (int) CommonMethods.pxFromDp(myContext, 25);
				relativeParams.width = (int) CommonMethods.pxFromDp(myContext, 25);

				relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				// A single-line field centers the button; the multi-line block keeps it at the
				// top.
				if (pDataItem.pType.equalsIgnoreCase("TextLine")) {
					relativeParams.addRule(RelativeLayout.CENTER_VERTICAL);
				} else {
					relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				}

				remove_text_button.setBackgroundResource(R.drawable.icon_clear);
				remove_text_button.setBackgroundColor(TRANSPARENT);
				remove_text_button.setLayoutParams(relativeParams);

				parms.addRule(RelativeLayout.LEFT_OF, 1);
				text_area_temp.addView(remove_text_button);
				text_area_temp.addView(text_area);
				customLayout.addView(text_area_temp);


				remove_text_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						text_area.setText("");
						bIsAnyChangeInReportAnswers = true;
						commentsFieldValueHasChanged(pDataItem, text_area.getText().toString(), true);
					}
				});
			}

		}


                /*
                    Adding Questions, depending on the pDataItem
                    Each pDataItem have there on views which can be added into layout
                 */

		if (pDataItem.pType.equalsIgnoreCase("TimeStamp")) {
			CreateTimeLayout(customLayout, pDataItem);
		} else if (pDataItem.pType.equalsIgnoreCase("Currency") || pDataItem.pType.equalsIgnoreCase("Numeric")) {
			CreateCurrencyLayout(customLayout, pDataItem);
		} else if (pDataItem.pType.equalsIgnoreCase("GPS")) {
			CreateGPSLayout(customLayout, pDataItem);
		} else if (pDataItem.pType.equalsIgnoreCase("MultiSelect")) {
			CreateMultiSelectLayout(customLayout, pDataItem);

		} else if (pDataItem.pType.equalsIgnoreCase("SingleSelect") && pDataItem.pDataSubType.equalsIgnoreCase("buttons")) {

			CreateSingleSelectRadioLayout(customLayout, pDataItem);

		} else if (pDataItem.pType.equalsIgnoreCase("SingleSelect") && pDataItem.pDataSubType.equalsIgnoreCase("droplist")) {
			CreateSingleSelectDropdownLayout(customLayout, pDataItem);
		} else if (pDataItem.pType.equalsIgnoreCase("Signature")) {
			signature_row.setVisibility(View.VISIBLE);

			// The shared fields must point at this row before loadSignatureImage runs. The remove
			// button shows only when that call reports an image.
			pSelectedQuestion = pDataItem;
			tempImageLayout = signature_area;


			if (loadSignatureImage()) {
				btn_remove_signature.setVisibility(View.VISIBLE);
			} else {
				btn_remove_signature.setVisibility(View.GONE);
			}


			tempImageLayout.setVisibility(View.VISIBLE);

			btn_add_signature.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Reset on click, since rows built later may have changed the shared fields.
					pSelectedQuestion = pDataItem;
					tempImageLayout = signature_area;
					proceedToSignatureView(pDataItem, pReportName, nReportQuestionIndex);
				}
			});


			btn_remove_signature.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The remove button is hidden only when the deletion reports success.
					if (signatureDeletedInTableViewCell(nReportQuestionIndex)) {
						btn_remove_signature.setVisibility(View.GONE);
					}
				}
			});

		}


		// The row is added and then kept hidden; viewstoexpand holds it so it can be shown later.
		addViewIntoReportDetailLayout(promptsView);
		reportDataLayoutVisibility(0);

		viewstoexpand.add(promptsView);
		promptsView.setVisibility(View.GONE);


	}

}
