package com.mz.game.feature.assistant.packages

import android.content.Context
import com.mz.game.feature.assistant.linux.UbuntuUserspace

/** apt 镜像：显示名与地址（`…/ubuntu`）。 */
data class AptMirror(val label: String, val url: String)

/** apt 包：名称、版本（本机 apt-cache 搜索结果不带版本，为空）、一行简介。 */
data class AptPackage(val name: String, val version: String, val description: String)

/** 在终端环境里 `apt-cache search`，输出为「名称 - 简介」行；没装终端环境时返回提示。 */
fun aptCacheSearch(context: Context, query: String): String =
    UbuntuUserspace(context).exec("apt-cache search " + shellQuote(query))

/** 在终端环境里 `apt-cache show` 一个包。 */
fun aptShow(context: Context, name: String): String =
    UbuntuUserspace(context).exec("apt-cache show " + shellQuote(name))

/** 在终端环境里更新索引并安装一个包，返回 apt 的输出。 */
fun installPackage(context: Context, name: String): String =
    UbuntuUserspace(context).exec(
        "apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y " + shellQuote(name),
    )
