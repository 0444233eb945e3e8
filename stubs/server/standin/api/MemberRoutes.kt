// Stand-in for the app backend's member-card endpoint. Billing stays unpaid: every card is
// answered as invalid (only test code may make a stand-in user a member, see StandIn.makeMember).
package com.mz.game.standin.api

import com.mz.game.standin.Router
import com.mz.game.standin.fail

fun Router.memberRoutes() {
    post("/api/member/redeem") {
        required("code", "卡密")
        fail(400, "卡密无效或已被使用", "CARD_INVALID")
    }
}
