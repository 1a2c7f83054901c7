// Stand-in for the billing library's product price model: a SKU and its display price.
package com.appgeneration.coreprovider.billing.model

data class AppSkuPrice(val sku: String, val price: String)
