/*
 * Bottom sheet with three buttons for choosing how dark mode is set: follow the system, always
 * light, or always dark. Each button saves its mode through AppContext, moves the check mark,
 * applies the mode and closes the sheet by clicking the shared close button, which leads to
 * dismissSheet.
 */
package cn.melrenia.qjm.ui.fragment.base;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import settings.AppearanceSettings;

import cn.melrenia.qjm.R;

import com.google.android.material.button.MaterialButton;

public class DayNightSwitchDialogFragment extends BaseBottomSheetDialogFragment {
    private MaterialButton followedButton;
    private MaterialButton nightButton;
    private MaterialButton daylightButton;

    @Override
    protected int getLayoutRes() {
        return R.layout.day_night_switch_fragment;
    }

    @Override
    protected void initViews(@Nullable Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        if (titleView != null) {
            titleView.setText("深色/夜间模式设置");
        }
        followedButton = (MaterialButton) rootView.findViewById(R.id.btn_followed);
        daylightButton = (MaterialButton) rootView.findViewById(R.id.btn_daylight);
        nightButton = (MaterialButton) rootView.findViewById(R.id.btn_night);
        // Marks the stored setting before any click, so the sheet opens showing the current
        // choice.
        updateIcons();

        followedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appContext.saveDarkMode(AppearanceSettings.DarkMode.FOLLOW_SYS);
                updateIcons();
                appContext.applyDarkMode();
                // Closes through the close button's listener, so the sheet goes through
                // dismissSheet; this relies on the layout providing that button.
                closeButton.performClick();
            }
        });

        daylightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appContext.saveDarkMode(AppearanceSettings.DarkMode.DAYLIGHT);
                updateIcons();
                appContext.applyDarkMode();
                closeButton.performClick();
            }
        });

        nightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appContext.saveDarkMode(AppearanceSettings.DarkMode.DARK);
                updateIcons();
                appContext.applyDarkMode();
                closeButton.performClick();
            }
        });
    }

    /**
     * Exactly one button carries the check icon, and the other two have their icons cleared.
     */
    private void updateIcons() {
        AppearanceSettings.DarkMode darkMode = appContext.getDarkModeSetting();
        switch (darkMode) {
            case DARK:
                nightButton.setIconResource(R.drawable.ic_check_32);
                followedButton.setIcon(null);
                daylightButton.setIcon(null);
                break;
            // default has no break and sits just before FOLLOW_SYS, so any unlisted mode falls
            // through to the follow-system marking.
            default:
            case FOLLOW_SYS:
                followedButton.setIconResource(R.drawable.ic_check_32);
                nightButton.setIcon(null);
                daylightButton.setIcon(null);
                break;
            case DAYLIGHT:
                followedButton.setIcon(null);
                nightButton.setIcon(null);
                daylightButton.setIconResource(R.drawable.ic_check_32);
                break;
        }

    }
}
