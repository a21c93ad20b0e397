/*
 * Shows a swipeable series of onboarding pages and records completion when the user leaves. The
 * pages list drives the adapter and the checks for the dot indicator, the Next label and Skip
 * visibility, so its size decides which position is last. Page changes reach updateIndicator and
 * updateNextButton through the page-change callback. Skip, Next on the last page and the back key
 * all end in finishOnboarding, which stores the flag before closing.
 */
package com.dalvaren.maoqiudaily.ui.onboarding

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.dalvaren.maoqiudaily.R

/**
 * 首次启动引导页(3 屏,支持 Skip)。
 */
class OnboardingActivity : AppCompatActivity() {

    /**
     * Holds resource IDs only; the adapter resolves them when a page is bound.
     */
    data class OnboardingPage(
        val imageRes: Int,
        val titleRes: Int,
        val subtitleRes: Int,
    )

    /**
     * Its order is the on-screen page order.
     */
    private val pages: List<OnboardingPage> by lazy {
        listOf(
            OnboardingPage(
                R.drawable.img_onboarding_1,
                R.string.onboarding_title_1,
                R.string.onboarding_sub_1,
            ),
            OnboardingPage(
                R.drawable.img_onboarding_2,
                R.string.onboarding_title_2,
                R.string.onboarding_sub_2,
            ),
            OnboardingPage(
                R.drawable.img_onboarding_3,
                R.string.onboarding_title_3,
                R.string.onboarding_sub_3,
            ),
        )
    }

    private lateinit var pager: ViewPager2
    private lateinit var indicator: View
    private lateinit var skipButton: TextView
    private lateinit var nextButton: TextView

    /**
     * Enabled from creation, so the back key never steps back to an earlier page; it always leaves
     * onboarding.
     */
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // 返回键同样视为完成引导,经 finishOnboarding() 写入完成标志位
            finishOnboarding()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)
        // Registered with this activity as lifecycle owner, so the callback is dropped when the
        // activity is destroyed.
        onBackPressedDispatcher.addCallback(this, backCallback)

        pager = findViewById(R.id.vp_onboarding)
        indicator = findViewById(R.id.ll_onboarding_indicator)
        skipButton = findViewById(R.id.btn_onboarding_skip)
        nextButton = findViewById(R.id.btn_onboarding_next)

        pager.adapter = OnboardingPagerAdapter(pages)
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                updateIndicator(position)
                updateNextButton(position)
            }
        })
        skipButton.setOnClickListener { finishOnboarding() }
        nextButton.setOnClickListener {
            // With three pages, Next on page 0 or 1 moves to page 1 or 2; on page 2 (size - 1) it
            // finishes instead.
            if (pager.currentItem < pages.size - 1) {
                pager.currentItem = pager.currentItem + 1
            } else {
                finishOnboarding()
            }
        }

        // Apply the first page's state directly so the dots and buttons are right before any page
        // change is reported.
        updateIndicator(0)
        updateNextButton(0)
    }

    private fun updateIndicator(position: Int) {
        // Dots are found by tag dot_0, dot_1 and so on inside the indicator; a missing tag gives
        // null and that dot is skipped below.
        val dots = (0 until pages.size).map { indicator.findViewWithTag<View>("dot_$it") }
        dots.forEachIndexed { index, dot ->
            dot?.setBackgroundResource(
                if (index == position) R.drawable.bg_dot_active else R.drawable.bg_dot_inactive,
            )
        }
    }

    private fun updateNextButton(position: Int) {
        nextButton.setText(
            if (position == pages.size - 1) R.string.onboarding_start else R.string.onboarding_next,
        )
        // INVISIBLE rather than GONE keeps the space Skip takes in the layout on the last page.
        skipButton.visibility = if (position == pages.size - 1) View.INVISIBLE else View.VISIBLE
    }

    private fun finishOnboarding() {
        // The flag is written before finish, so completion is stored whichever of Skip, Next or
        // back triggered it.
        OnboardingPrefs.markCompleted()
        setResult(RESULT_OK)
        finish()
    }

    /**
     * Binds each position of the shared pages list to an inflated item_onboarding_page view; the
     * item count follows the list size.
     */
    private class OnboardingPagerAdapter(
        private val pages: List<OnboardingPage>,
    ) : RecyclerView.Adapter<OnboardingPagerAdapter.VH>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            // attachToRoot is false because the pager's RecyclerView adds the view itself.
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_onboarding_page, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.bind(pages[position])
        }

        override fun getItemCount(): Int = pages.size

        inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val imageView: ImageView = itemView.findViewById(R.id.iv_onboarding_image)
            private val titleView: TextView = itemView.findViewById(R.id.tv_onboarding_title)
            private val subView: TextView = itemView.findViewById(R.id.tv_onboarding_subtitle)

            fun bind(page: OnboardingPage) {
                imageView.setImageResource(page.imageRes)
                titleView.setText(page.titleRes)
                subView.setText(page.subtitleRes)
            }
        }
    }

    companion object {
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, OnboardingActivity::class.java))
        }
    }
}
