package holder;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import cn.melrenia.qjm.R;

import com.flod.loadingbutton.LoadingButton;

/**
 * Entry of the picture long-press menu: the picture, the QR-code action and the close button.
 */
public class MenuViewHolder extends RecyclerView.ViewHolder {
    public LoadingButton actionButton;
    public ImageView imageView;
    public View closeView;

    public MenuViewHolder(View itemView) {
        super(itemView);
        actionButton = itemView.findViewById(R.id.btn_action);
        imageView = itemView.findViewById(R.id.im_image);
        closeView = itemView.findViewById(R.id.btn_close);
    }
}
