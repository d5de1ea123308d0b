package com.talsatro.perfectgym.data

import com.talsatro.perfectgym.util.Optional
import io.reactivex.Observable

// Outputs of the products, payments and contracts models.
// The number of parameters of each class is fixed by DI.dummyAppModel; names and types of the ones
// nothing outside the model reads may change.

data class ProductsAppOutput(
        /** The products of the club for shopping, of the chosen category if one is chosen. */
        val catalogS: Observable<List<AvailableProduct>>,
        val categoriesS: Observable<List<DbProductCategory>>,
        val boughtProductsS: Observable<List<BoughtProduct>>,
        /** The club's payment plans the member holds no current contract of. */
        val paymentPlansS: Observable<List<ProductPaymentPlan>>
)

data class BuyProductsAppOutput(
        val pendingOrdersS: Observable<List<PendingOrder>>,
        val isBusyS: Observable<Boolean>
)

data class DiscountedPricesAppOutput(
        val discountedPricesS: Observable<List<DiscountedProductPrice>>,
        val isLoadingS: Observable<Boolean>
)

data class ContractPaymentsAppOutput(
        /** True while a charge's payment waits for its outcome. */
        val isPaymentPendingS: Observable<Boolean>,
        val isBusyS: Observable<Boolean>
)

data class ContractFreezeAppOutput(
        val freezeLinkS: Observable<Optional<String>>,
        val isBusyS: Observable<Boolean>
)

data class BuyContractAppOutput(
        val createContractLinkS: Observable<Optional<String>>,
        val isBusyS: Observable<Boolean>
)
