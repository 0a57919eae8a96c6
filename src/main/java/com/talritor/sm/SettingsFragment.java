/*
 * Drives a settings screen that logs out, opens the subscription and interval screens, picks and
 * saves a notification sound, and toggles vibration, all through the shared data repository. Long
 * requests set busy and show a spinner whose text comes from pendingMessage; both are instance
 * fields, so a view recreated while a request is pending shows the spinner again. Results from
 * started activities come back through onActivityResult, which saves a picked sound or logs out
 * when a returned intent asks for it. Each request callback extends ErrorDialogCallback, so
 * failures raise its error dialog unless onEvent is overridden.
 */
package com.talritor.sm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.api.NamedItem;
import app.api.RefreshListener;

public class SettingsFragment extends Fragment implements NamedItem {

  /**
   * Stored for NamedItem callers; nothing in this class reads it.
   */
  private String name;

  /**
   * Text for the next spinner; it must be set before showProgress, which reads it.
   */
  private String pendingMessage;
  private RefreshListener listener;
  private ProgressDialog progressDialog;
  /**
   * True while a logout, sound load or sound save is pending; it survives view recreation and
   * makes onCreateView show a new spinner.
   */
  private boolean busy;

  public SettingsFragment() {
    // Required empty public constructor
  }

  public static SettingsFragment newInstance() {
    SettingsFragment fragment = new SettingsFragment();
    fragment.setArguments(new Bundle());
    return fragment;
  }

  private void bindSettings(View view) {
    view.findViewById(R.id.settings_logout).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        pendingMessage = "Выход";
        showProgress();
        busy = true;
        // Overrides onEvent, so no error dialog appears and the refresh runs whatever the code.
        DataRepository.getInstance().logout(new ErrorDialogCallback(getActivity(), listener) {
          public void onEvent(int code, String message) {
            busy = false;
            if (progressDialog != null) {
              progressDialog.dismiss();
            }
            // The listener is null once the fragment has been detached.
            if (listener != null) {
              listener.onRefresh();
            }
          }
        });
      }
    });

    view.findViewById(R.id.settings_subscriptions).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        Intent intent = new Intent(getActivity(), SMSettingsSubscriptionActivity.class);
        // Request codes 1 and 2 are not matched in onActivityResult; their results matter only if
        // they carry the logout extra.
        startActivityForResult(intent, 1);
      }
    });
    view.findViewById(R.id.settings_intervals).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        Intent intent = new Intent(getActivity(), SMSettingsIntervalActivity.class);
        startActivityForResult(intent, 2);
      }
    });
    view.findViewById(R.id.settings_sounds).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        pendingMessage = "Загрузка";
        showProgress();
        busy = true;
        // The current sound is loaded first so the picker can open with it as the existing choice.
        DataRepository.getInstance().loadPushSound(new ErrorDialogCallback(getActivity(), listener) {
          public void onFinished(int code, String message) {
            busy = false;
            if (progressDialog != null) {
              progressDialog.dismiss();
            }
          }

          public void onSuccess(int code, String message) {
            DataRepository.getInstance().logScreenView("Настройка звуков");
            Intent pickIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            pickIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            pickIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Звук уведомлений");
            pickIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, DataRepository.getInstance().getPushSoundUri());
            try {
              // Request code 3 sends the picked sound to onActivityResult.
              startActivityForResult(pickIntent, 3);
            } catch (ActivityNotFoundException e) {
              // no ringtone picker on the device
            }
          }
        });
      }
    });
    TextView versionText = (TextView) view.findViewById(R.id.versionText);
    // Stays empty when the package lookup fails, so the label then shows no version.
    String versionName = "";
    try {
      PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
      versionName = info.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      // version stays empty
    }
    versionText.setText(String.format("Версия приложения: %s", versionName));
    // Runs on every view creation; the box is enabled, checked and given its listener only after
    // this load succeeds.
    DataRepository.getInstance().loadVibrationStatus(new ErrorDialogCallback(getActivity(), listener) {
      public void onSuccess(int code, String message) {
        CheckBox vibrationBox = (CheckBox) view.findViewById(R.id.vibrationCheckBox);
        vibrationBox.setEnabled(true);
        // Set before the listener is attached, so this initial value does not trigger a save.
        vibrationBox.setChecked(DataRepository.getInstance().getVibration());
        vibrationBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Saves only when the new state differs from the repository value, skipping redundant
            // saves.
            if (isChecked != DataRepository.getInstance().getVibration()) {
              DataRepository.getInstance().logSelectContent("сохранить вибрацию", "Настройки");
              // The repository value is updated before the save request starts.
              DataRepository.getInstance().setVibration(isChecked);
              DataRepository.getInstance().saveVibrationStatus(new ErrorDialogCallback(getActivity(), listener));
            }
          }
        });
      }
    });

  }

  /**
   * Creates a new non-cancelable spinner on each call and replaces progressDialog.
   */
  private void showProgress() {
    progressDialog = new ProgressDialog(getActivity());
    progressDialog.setTitle("");
    progressDialog.setMessage(pendingMessage);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog.setIndeterminate(true);
    progressDialog.setCancelable(false);
    progressDialog.show();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.fragment_settings, container, false);
    // A request started by an earlier view is still pending; its callback dismisses this new
    // spinner through the field.
    if (busy) {
      showProgress();
    }
    bindSettings(view);
    return view;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
    progressDialog = null;
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String getName() {
    return this.name;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only a confirmed pick from the sound picker is saved; every other OK result is checked for a
    // logout flag.
    if (resultCode == Activity.RESULT_OK && requestCode == 3) {
      pendingMessage = "Сохранение";
      showProgress();
      busy = true;
      // Null when the user picked no sound; it is still stored and saved, and the log says so.
      Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
      DataRepository.getInstance().setPushSound(pickedUri);
      Log.i("com.talritor.sm", pickedUri != null ? String.format("chosen sound %s", pickedUri.toString()) : "Sound not chosen");
      DataRepository.getInstance().savePushSound(new ErrorDialogCallback(getActivity(), listener) {
        public void onFinished(int code, String message) {
          busy = false;
          if (progressDialog != null) {
            progressDialog.dismiss();
          }
        }

        public void onSuccess(int code, String message) {
          DataRepository.getInstance().logSelectContent("сохранить звуки", "Настройка звуков");
        }
      });
    } else {
      // Logs out when a settings activity returns OK with logout set to true; an absent extra
      // counts as false.
      if (resultCode == Activity.RESULT_OK && data.getBooleanExtra("logout", false)) {
        // No spinner here; onEvent is overridden, so the logout is logged and the app refreshed
        // whatever the code.
        DataRepository.getInstance().logout(new ErrorDialogCallback(getActivity(), listener) {
          public void onEvent(int code, String message) {
            DataRepository.getInstance().logSelectContent("выйти", "Настройки");
            // The listener is null once the fragment has been detached.
            if (listener != null) {
              listener.onRefresh();
            }
          }
        });
      }
    }
  }

  @Override
  public void onAttach(Activity context) {
    super.onAttach(context);
    try {
      // The host activity must implement RefreshListener, which every callback here uses to reload
      // after a logout or a session error.
      listener = (RefreshListener) context;
    } catch (ClassCastException e) {
      // The activity doesn't implement the interface, throw exception
      throw new ClassCastException(context.toString()
              + " must implement NoticeDialogListener");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }
}
