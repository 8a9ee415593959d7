/*
 * Debug screen with two entries: one opens the stitch screen, the other opens the export screen
 * with no file path. The layout must be set before setupToolbar and setupButtons, since both look
 * their views up in it.
 */
package com.dordevex.picsstitch.debug

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.ViewIds
import app.util.AppUtils
import app.util.StatusBarUtils
import com.dordevex.picsstitch.R
import com.dordevex.picsstitch.export.ExportActivity
import com.dordevex.picsstitch.stitch.activity.MainStitchActivity

class DebugActivity : AppCompatActivity() {

    /**
     * Kept as a field so the stitch entry stays reachable after setup; it is null until
     * setupButtons runs.
     */
    var goStitchView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug)
        setupToolbar()
        setupButtons()
    }

    private fun setupToolbar() {
        StatusBarUtils.setStatusBarMode(this, false, true)
        val view = findViewById<Toolbar>(R.id.tool_bar)
        val titleView: TextView = view.findViewById<TextView>(R.id.tv_toolbar_center)
        titleView.text = AppUtils.getString(R.string.debug)
        view.setNavigationOnClickListener { finish() }
    }

    private fun setupButtons() {
        goStitchView = findViewById(R.id.tv_go_stitch)
        goStitchView?.setOnClickListener {
            val intent = Intent(this, MainStitchActivity::class.java)
            startActivity(intent)
        }

        findViewById<TextView>(ViewIds.tvGoExport).setOnClickListener {
            // With a null path, ExportActivity shows no preview and shares an intent that carries
            // no image.
            ExportActivity.launch(this, null)
        }
    }
}
