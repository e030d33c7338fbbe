package com.atlassian.megawatt

import com.atlassian.megawatt.config.Product

/**
 * Parses the list of products configured to run.
 * Product configuration may come from `<products>` section of maven or maven properties.
 */
internal class AbstractMegawattDeploymentAwareMojoConfiguredProductsClosure2(
    private val mojo: AbstractMegawattDeploymentAwareMojo
) : () -> List<Product> {

    override fun invoke(): List<Product> {
        val productsList = mutableListOf<Product>()

        // if no product elements are configured, we infer a single product from maven properties
        if (mojo.productsSpecifiedInPluginConfig.isEmpty()) {
            productsList.add(
                Product(
                    id = mojo.deploymentId,
                    product = mojo.product,
                    config = mojo.config,
                    version = mojo.productVersion,
                    port = mojo.port,
                    port2 = mojo.port2,
                    host = mojo.hostName,
                    jvmArgs = mojo.extraJvmArgs,
                    network = mojo.network,
                    version2 = mojo.productVersion2,
                    variables = mojo.variables,
                    extraHosts = mojo.extraHosts,
                    installPlugins = true,
                    installInto = mojo.services,
                    extraFiles = mojo.extraFilesToUse
                )
            )
        } else {
            productsList.addAll(mojo.productsSpecifiedInPluginConfig)
        }

        return productsList
            .filter { product ->
                mojo.productsFilterList.isEmpty() || mojo.productsFilterList.contains(product.specifiedId())
            }
            .map { product ->
                product
                    .withDefaultVars(mojo.variables)
                    .overrideWithSystemProperties(System.getProperties())
            }
    }
}
