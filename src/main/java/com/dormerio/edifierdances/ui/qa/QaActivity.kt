/*
 * Shows a scrolling, single-column list of question-and-answer rows supplied by QaAdapter, and
 * closes itself both from the layout's click handler and on back press.
 */
package com.dormerio.edifierdances.ui.qa

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.ui.BaseActivity

class QaActivity :BaseActivity(){

    override fun layout(): Int {
        return R.layout.activity_qa
    }

    override fun init(savedInstanceState: Bundle?) {
        findViewById<RecyclerView>(R.id.qaRecyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.qaRecyclerView).adapter = QaAdapter()

    }

    /**
     * Bound from the layout; any view routed here closes the screen, whichever view was clicked.
     */
    fun onViewClick(view: View){
        finish()
    }

    override fun onBackPressed() {
        finish()
    }

    override fun attachNavigationResource(): Int = R.mipmap.app_bg

}
