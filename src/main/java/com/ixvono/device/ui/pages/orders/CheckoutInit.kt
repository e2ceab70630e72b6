/*
 * Suspending pass-through that hands both codes to the view model.
 */
package com.ixvono.device.ui.pages.orders

/** 用型号编码和主机编码初始化下单页的 CheckoutViewModel */
internal suspend fun initCheckout(vm: CheckoutViewModel, modelCode: String, hostCode: String) {
    // Codes pass unchanged, model code first, then host code.
    vm.init(modelCode, hostCode)
}
