/*
 * onCreate builds the binding from getViews, sets its root as the content and only then calls
 * initViews. binding may therefore be used in initViews, but reading it before onCreate throws.
 */
package com.system.app.a.fox.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding

abstract class BaseActivity<VB : ViewBinding> : AppCompatActivity() {
    lateinit var binding: VB

    abstract fun getViews(): VB

    abstract fun initViews()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = getViews()
        setContentView(binding.root)
        initViews()
    }
}
