/*
 * Keeps every log line in a builder owned by the fragment instance and copies it into a scrolling
 * text view. The running indicator shows whether GameLauncher reports the game running. The
 * builder is the only store, so the view is refilled from it in onCreateView and onResume.
 */
package com.prilelor.launcher.ui.log

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.android.material.button.MaterialButton
import com.prilelor.launcher.R
import com.prilelor.launcher.core.GameLauncher

/**
 * 日志 Fragment
 */
class LogFragment : Fragment() {

    private lateinit var logText: TextView
    private lateinit var scrollView: ScrollView
    private lateinit var clearBtn: MaterialButton
    private lateinit var runningStatus: TextView
    /**
     * Each appended line ends with a newline, and clear() is the only thing that empties it.
     */
    private val logBuilder = StringBuilder()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_log, container, false)
        logText = view.findViewById(R.id.logText)
        scrollView = view.findViewById(R.id.scrollView)
        clearBtn = view.findViewById(R.id.clearBtn)
        runningStatus = view.findViewById(R.id.runningStatus)

        clearBtn.setOnClickListener { clear() }
        // The fragment is not resumed yet at this point, so this does nothing; onResume sets the
        // indicator.
        updateStatus()

        if (logBuilder.isNotEmpty()) logText.text = logBuilder.toString()
        return view
    }

    fun appendLog(line: String) {
        logBuilder.append(line).append("\n")
        // Views are touched only while resumed; otherwise the line waits in the builder for the
        // next onResume or onCreateView.
        if (isResumed) {
            // Runs the view update on the main thread so other threads can append; with no
            // activity attached, the line stays only in the builder.
            activity?.runOnUiThread {
                logText.text = logBuilder.toString()
                // The scroll is posted so it runs after the new text is laid out and reaches the
                // last line.
                scrollView.post { scrollView.fullScroll(View.FOCUS_DOWN) }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        logText.text = logBuilder.toString()
        updateStatus()
    }

    fun updateStatus() {
        if (isResumed) {
            runningStatus.text = if (GameLauncher.isRunning()) "● 游戏运行中" else "○ 游戏未运行"
            runningStatus.setTextColor(
                if (GameLauncher.isRunning()) resources.getColor(R.color.accent)
                else resources.getColor(R.color.text_muted)
            )
        }
    }

    private fun clear() {
        // Both the stored text and the view are emptied, so later appends start from a blank log.
        logBuilder.setLength(0)
        logText.text = ""
    }
}
