package com.atlassian.megawatt

import com.atlassian.megawatt.config.Product

internal class AbstractMegawattDeploymentAwareMojoWaitEachProductInlinedMapLambda1(
    private val product: Product,
    private val mojo: AbstractMegawattDeploymentAwareMojo,
    private val consumer: (Product) -> Unit
) : () -> Unit {
    override fun invoke() {
        consumer(product)
    }
}
