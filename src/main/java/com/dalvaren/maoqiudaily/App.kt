/*
 * Runs one-time setup when the app process starts: MMKV first, then the network layer with logging
 * enabled, then the sample pet profile and the starter pet seed.
 */
package com.dalvaren.maoqiudaily

import android.app.Application

import com.dalvaren.maoqiudaily.net.http.NetworkManager
import com.dalvaren.maoqiudaily.util.PetMemoStore
import com.dalvaren.maoqiudaily.util.PetProfileStore
import com.dalvaren.maoqiudaily.util.PetStarterSeed
import com.tencent.mmkv.MMKV

/**
 * 应用入口：一次性初始化 MMKV（键值存储）与 NetworkManager（网络），
 * 之后任何位置即可直接使用，无需在调用处重复初始化。
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // 初始化 MMKV，供各个 KV 存储使用
        MMKV.initialize(this)
        // 初始化网络层，第二个参数取默认值
        NetworkManager.init(this, enableLog = true)
        // 向 PetProfileStore 注册示例名，再用记忆里的宠物名初始化示例档案
        PetProfileStore.setSampleName(SAMPLE_PET_NAME)
        // The default sample name is registered first, and only then is the name read from
        // PetMemoStore passed to initSample.
        PetProfileStore.initSample(PetMemoStore.getPetName())
        // 首次启动注入初始宠物
        PetStarterSeed.ensure(this)
    }

    companion object {
        // 默认示例宠物名
        private const val SAMPLE_PET_NAME = "汤圆"
    }

}
