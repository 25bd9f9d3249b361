/*
 * Shows a remote GIF once over the whole screen and closes itself afterwards. onCreate passes the
 * URL, the layout's image and text views and a loop count of 1 to GifLoadOneTimeGif, whose
 * listener dismisses the popup when playback ends or loading fails. AlphaAnimator fades the
 * content in and out over XPopup's shared animation duration.
 */
package com.dormerio.edifierdances.ui.atmos

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.TextView
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.utils.ToastUtil
import com.dormerio.edifierdances.utils.ZLY
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.animator.PopupAnimator
import com.lxj.xpopup.impl.FullScreenPopupView
import pl.droidsonroids.gif.GifImageView

class AtmosPop(
    context: Context,
    var animUrl: String?
) : FullScreenPopupView(context) {
    override fun onCreate() {
        super.onCreate()
        // A null or empty URL closes the popup at once, and the return keeps the !! calls below
        // from running.
        if (TextUtils.isEmpty(animUrl)){
            dismiss()
            return
        }
        val split = animUrl!!.split("/")
        // Keeps the last path segment up to its first dot, so .../kiss_anim.gif gives kiss_anim;
        // the result is only logged.
        val fileName = split[split.size - 1].split(".")[0]
        ZLY.Log(TAG, "fileName: $fileName")

        GifLoadOneTimeGif.loadOneTimeGif(context,animUrl!!,findViewById<GifImageView>(R.id.atmosIV),
            findViewById<TextView>(R.id.atmosTv),1,object : GifLoadOneTimeGif.GifListener{
                override fun gifPlayComplete(e: Exception?) {
                    ZLY.Log(TAG, "gifPlayComplete: ")
                    // A non-null exception, from the download or from decoding, shows the network
                    // toast; the popup is dismissed in both cases.
                    if (e != null) {
                        ToastUtil.showMessageLong(context,context.getString(R.string.text_network_exception))
                    }
                    dismiss()
                }
            })
    }


    override fun onDismiss() {
        // Stores 360 ms as XPopup's animation duration, the value AlphaAnimator reads for its
        // fades.
        XPopup.setAnimationDuration(360)
        super.onDismiss()
    }

    override fun getPopupAnimator(): PopupAnimator? {
        return AlphaAnimator(popupContentView)
    }
    override fun getImplLayoutId(): Int {
        return R.layout.atmos_layout
    }

    /**
     * initAnimator makes the content fully transparent so animateShow can raise alpha to 1 with a
     * mild overshoot, while animateDismiss eases it back to 0.
     */
    class AlphaAnimator(target: View) : PopupAnimator(target) {
        override fun initAnimator() {
            targetView.alpha = 0f
        }

        override fun animateShow() {
            targetView.animate().alpha(1f)
                .setDuration(XPopup.getAnimationDuration())
                .setInterpolator(OvershootInterpolator(1f)).start()
        }

        override fun animateDismiss() {
            targetView.animate().alpha(0f)
                .setDuration(XPopup.getAnimationDuration())
                .setInterpolator(FastOutSlowInInterpolator()).start()
        }

    }

    companion object {
        val TAG = "GIF"
        val gifList = mutableListOf<String>(
            "https://media.example/uploads/atmos_img/welcome_anim.gif",
            "https://media.example/uploads/atmos_img/handclap_anim.gif",
            "https://media.example/uploads/atmos_img/awkward_anim.gif",
            "https://media.example/uploads/atmos_img/kiss_anim.gif",
            "https://media.example/uploads/atmos_img/hate_anim.gif",
            "https://media.example/uploads/atmos_img/focus_on_anim.gif",
            "https://media.example/uploads/atmos_img/angry_ainm.gif",
            "https://media.example/uploads/atmos_img/smile_anim.gif",
            "https://media.example/uploads/atmos_img/despise_anim.gif",
            "https://media.example/uploads/atmos_img/slap_anim.gif",
        )
    }

}
