// Stand-in for AwesomeDialog (np.com.bsubash.awesomedialoglibrary.ProgressHelper), not served by the
// registry: colours the progress wheel of a progress-type AwesomeAlertDialog.
package np.com.bsubash.awesomedialoglibrary;

import android.content.res.ColorStateList;
import android.widget.ProgressBar;

public class ProgressHelper {
    private Integer barColor;
    private ProgressBar progressBar;

    public void setBarColor(int barColor) {
        this.barColor = barColor;
        updateBar();
    }

    void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
        updateBar();
    }

    private void updateBar() {
        if (progressBar != null && barColor != null) {
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(barColor));
        }
    }
}
