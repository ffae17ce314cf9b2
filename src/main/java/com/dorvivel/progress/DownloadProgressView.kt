/*
 * Combines an inflated circular progress view and an icon into a download toggle. Each constructor
 * inflates the layout before any findViewById lookup. Both setDownloading and clicks on the circle
 * swap the icon and start or stop the circle, but only clicks call progressListener.
 */
package com.dorvivel.progress

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout

open class DownloadProgressView : RelativeLayout {

    /**
     * Delegates to the inner circular view, so this view holds no progress value of its own.
     */
    var progress: Float
        get() = findViewById<CircularProgressView>(R.id.circularProgress).progress
        set(progress) {
            findViewById<CircularProgressView>(R.id.circularProgress).progress = progress
        }
    /**
     * Receives the new downloading state after each click.
     */
    var progressListener: ((Boolean) -> Unit)? = null

    private var downloading: Boolean = false

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init()
    }

    fun setDownloading(downloading: Boolean) {
        this.downloading = downloading
        setProgressViews(downloading)
    }

    private fun setProgressViews(downloading: Boolean) {
        findViewById<ImageView>(R.id.progressImage).setImageResource(if (downloading) R.drawable.ic_clear else R.drawable.ic_arrow)
        findViewById<CircularProgressView>(R.id.circularProgress).setProgressStarted(downloading)
    }

    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.download_progress_layout, this)
        findViewById<CircularProgressView>(R.id.circularProgress).setOnClickListener {
            // The state flips before the views and listener see it: false becomes true, which
            // shows the clear icon and passes true.
            downloading = !downloading
            setProgressViews(downloading)
            progressListener?.invoke(downloading)
        }
    }

}
