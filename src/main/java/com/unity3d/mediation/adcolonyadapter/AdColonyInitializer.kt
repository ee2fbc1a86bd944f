/*
 * Registers a new AdColonyAdapter with MediationAdaptersManager under its network key when
 * androidx.startup runs this initializer.
 */
package com.unity3d.mediation.adcolonyadapter

import android.content.Context

import androidx.startup.Initializer

import com.unity3d.mediation.UnityMediationSDKInitializer
import com.unity3d.mediation.mediationadapter.MediationAdaptersManager

class AdColonyInitializer : Initializer<Unit> {
    override fun create(context: Context) {
        MediationAdaptersManager.registerAdNetwork(
            AdColonyAdapter.Network.key,
            AdColonyAdapter(),
        )
    }

    /**
     * Listing UnityMediationSDKInitializer makes androidx.startup run it before create, so
     * registration follows SDK setup.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(UnityMediationSDKInitializer::class.java)
    }
}
