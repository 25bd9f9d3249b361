/*
 * Plays a GIF from a URL through a local file, downloading it first when no finished copy exists.
 * loadOneTimeGif builds the file path from the URL, shows progress in the text view during the
 * download, then hands the file to loadDownloadedGif, which plays it with the given loop count.
 * GifListener is the single exit, receiving null after playback and the exception on failure.
 */
package com.dormerio.edifierdances.ui.atmos

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.utils.ZLY
import com.dormerio.edifierdances.utils.file.ExternalFileManager
import com.dormerio.edifierdances.utils.net.OkHttpUtils
import java.io.File
import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView

object GifLoadOneTimeGif {

    /**
     * Overwritten on every call of this singleton, so it holds the most recent caller's
     * application context.
     */
    private var context: Context? = null

    fun loadOneTimeGif(context: Context?, model: String, imageView: ImageView,textView: TextView,
                       loopCount: Int,gifListener: GifListener?) {
        // Only the application context is kept, so no screen is held after it closes.
        this.context = context!!.applicationContext
        val split = model.split("/")
        // For .../kiss_anim.gif this is atmos_kiss_anim.gif_temp, the file the download is written
        // to.
        val fileName = "atmos_${split[split.size - 1]}_temp"
        val path = ExternalFileManager.get().getExternalAtmosByName(fileName)
        // Dropping _temp names the finished copy, atmos_kiss_anim.gif in the example; replace
        // removes every _temp in the path.
        val atmosPath = path.replace("_temp","")
        if (!File(atmosPath).exists()){
            textView.visibility = View.VISIBLE
            OkHttpUtils.getInstance()!!.downloadAtmosFile(File(path),model,object : OkHttpUtils.CallBackPro{
                override fun onSuccess(res: Any?) {
                    val mainHandler= Handler(Looper.getMainLooper())
                    // Posted to the main looper so the view change runs on the UI thread whatever
                    // thread delivers the callback.
                    mainHandler.post {
                        textView.visibility = View.GONE
                    }
                    loadDownloadedGif(res.toString(),imageView,loopCount,gifListener)
                }

                override fun onFailed(e: Exception?) {
                    gifListener?.gifPlayComplete(e)
                }

                override fun onProgressBar(bar: Long) {
                    ZLY.Log(AtmosPop.TAG, "onProgressBar: $bar")
                    val mainHandler= Handler(Looper.getMainLooper())
                    mainHandler.post {
                        // The translucent backdrop appears only once progress passes 1.
                        if (bar>1){
                            textView.setBackgroundColor(Color.parseColor("#55000000"))
                        }
                        val format = String.format(context.getString(R.string.atmos_tip), bar.toInt().toString())
                        textView.text = format
                    }
                }
            })
        }else{
            textView.visibility = View.GONE
            loadDownloadedGif(atmosPath,imageView,loopCount,gifListener)
        }
    }

    /**
     * 加载下载完成后的Gif
     */
    private fun loadDownloadedGif(atmosPath:String,imageView: ImageView,loopCount: Int,gifListener: GifListener?){
        try {
            // 使用 GifDrawable 加载本地 GIF 文件
            val gifDrawable = GifDrawable(atmosPath)
            // 设置监听器，监听 GIF 动画的结束
            gifDrawable.addAnimationListener {
                // Runs each time a loop completes; with a loop count of 1 that is once, after one
                // playthrough, with a null error.
                gifListener?.gifPlayComplete()
            }
            // 设置循环次数
            gifDrawable.loopCount = loopCount
            imageView as GifImageView
            imageView.setImageDrawable(gifDrawable)
        }catch (e:Exception){
            // A file that does not load is deleted, so the next time downloads it again, and the
            // error is reported.
            File(atmosPath).delete()
            gifListener?.gifPlayComplete(e)
        }
    }

    interface GifListener{
        /**
         * A null e signals finished playback.
         */
        fun gifPlayComplete(e: Exception? = null)
    }
}
