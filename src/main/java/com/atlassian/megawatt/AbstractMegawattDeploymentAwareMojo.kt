/*
 * Turns plugin parameters and Maven properties into a list of products, creates any deployment
 * folder that is missing, then runs a per-product action concurrently and waits for all of them.
 * The lazy properties form a chain: raw `products` become prefixed products with defaults filled
 * from the top-level parameters, which are then filtered and given variables and system-property
 * overrides. Extra plugins are resolved through Aether using the injected repository system,
 * session and remotes. Each lazy value is computed once on first read, so Maven must have injected
 * every parameter before any of them is accessed.
 */
package com.atlassian.megawatt

import com.atlassian.megawatt.config.ExtraPlugin
import com.atlassian.megawatt.config.Product
import com.atlassian.megawatt.util.Await
import org.apache.maven.plugins.annotations.Component
import org.apache.maven.plugins.annotations.Parameter
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.RepositorySystemSession
import org.eclipse.aether.repository.RemoteRepository
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import ru.qatools.clay.aether.Aether
import java.io.File

abstract class AbstractMegawattDeploymentAwareMojo : AbstractMegawattMojo() {

    @Component
    internal lateinit var system: RepositorySystem

    @Parameter(defaultValue = "\${repositorySystemSession}", readonly = true)
    internal lateinit var session: RepositorySystemSession

    @Parameter(defaultValue = "\${project.remoteProjectRepositories}", readonly = true)
    internal lateinit var remotes: MutableList<RemoteRepository>

    @Parameter(property = "megawatt.product")
    internal var product: String = ""

    @Parameter(property = "megawatt.port2", defaultValue = "0")
    internal var port2 = 0

    @Parameter(property = "megawatt.port", defaultValue = "0")
    internal var port = 0

    @Parameter(property = "megawatt.config")
    internal var config: String = ""

    @Parameter(property = "megawatt.product.version2", defaultValue = "latest")
    internal var productVersion2 = "latest"

    @Parameter(property = "megawatt.product.version", defaultValue = "latest")
    internal var productVersion: String = "latest"

    @Parameter(property = "megawatt.host")
    internal var hostName: String = ""

    @Parameter(property = "megawatt.network")
    internal var network: String = ""

    @Parameter(property = "megawatt.jvmargs")
    internal var jvmArgs: String = ""

    @Parameter(property = "megawatt.products")
    internal var productsFilter: String = ""

    @Parameter(property = "megawatt.services")
    internal var services: String = ""

    @Parameter
    var systemProperties = emptyMap<String, String>()

    @Parameter
    internal var variables = emptyMap<String, String>()

    @Parameter
    internal var extraHosts = emptyMap<String, String>()

    @Parameter
    internal var products = emptyList<Product>()

    @Parameter
    internal var extraFiles = emptyList<String>()

    @Parameter
    private var extraPluginFiles = emptyList<String>()

    @Parameter
    private var extraPlugins = emptyList<ExtraPlugin>()

    @Parameter(property = "megawatt.instanceId", defaultValue = "\${project.artifactId}", required = true)
    internal var instanceId: String = ""

    /**
     * Lazy because `system`, `session` and `remotes` are lateinit and only injected after
     * construction; reading them earlier throws.
     */
    private val aether: Aether by lazy { Aether.aether(system, session, remotes) }

    /**
     * Appends each system property as `-Dkey="value"` after `jvmArgs`; trim drops the leading
     * space when `jvmArgs` is empty, e.g. `""` plus `{a=1}` gives `-Da="1"`.
     */
    val extraJvmArgs: String by lazy {
        "$jvmArgs ${
            systemProperties.entries.joinToString(" ") { entry ->
                "-D" + entry.key + "=\"" + entry.value + '"'
            }
        }".trim()
    }

    /**
     * Hyphens are removed, so an instanceId of `my-app` yields the deployment id `myapp`.
     */
    internal val deploymentId: String by lazy { instanceId.replace("-", "") }

    internal val productsFilterList: List<String> by lazy {
        // An empty filter means no filtering; otherwise `"jira, conf"` splits and trims to `[jira,
        // conf]`.
        if (productsFilter == "") emptyList() else productsFilter.split(",", ", ").map { it.trim() }
    }

    internal val productsSpecifiedInPluginConfig: List<Product> by lazy {
        products
            .map { product ->
                if (!product.hasId()) {
                    // Every product declared in the plugin configuration needs an id; one missing
                    // id fails the whole list.
                    throw IllegalArgumentException("id must be set for product!")
                }
                product.withPrefix(deploymentId)
            }
            .map { product ->
                if (product.extraHosts.isEmpty()) {
                    product.extraHosts = extraHosts
                }
                if (product.host == "") {
                    product.host = hostName
                }
                if (product.jvmArgs == "") {
                    product.jvmArgs = jvmArgs
                }
                if (product.network == "") {
                    product.network = network
                }
                if (product.port == 0) {
                    product.port = port
                }
                if (product.port2 == 0) {
                    product.port2 = port2
                }
                if (product.installInto == "") {
                    product.installInto = services
                }
                // Unlike the fields above, extraFiles is always replaced rather than defaulted.
                product.extraFiles = extraFilesToUse
                product
            }
    }

    /**
     * Parses the list of products configured to run.
     * Product configuration may come from `<products>` section of maven or maven properties.
     */
    private val configuredProducts: List<Product> by lazy {
        val productsList = mutableListOf<Product>()

        // if no product elements are configured, we infer a single product from maven properties
        if (productsSpecifiedInPluginConfig.isEmpty()) {
            // The inferred product uses `deploymentId` as its id and is the only one built here
            // with `installPlugins = true`.
            productsList.add(
                Product(
                    id = deploymentId,
                    product = product,
                    config = config,
                    version = productVersion,
                    port = port,
                    port2 = port2,
                    host = hostName,
                    jvmArgs = extraJvmArgs,
                    network = network,
                    version2 = productVersion2,
                    variables = variables,
                    extraHosts = extraHosts,
                    installPlugins = true,
                    installInto = services,
                    extraFiles = extraFilesToUse
                )
            )
        } else {
            productsList.addAll(productsSpecifiedInPluginConfig)
        }

        // Filtering compares against `specifiedId()` and runs before default variables and
        // system-property overrides are applied.
        productsList
            .filter { product ->
                productsFilterList.isEmpty() || productsFilterList.contains(product.specifiedId())
            }
            .map { product ->
                product
                    .withDefaultVars(variables)
                    .overrideWithSystemProperties(System.getProperties())
            }
    }

    internal val extraFilesToUse: List<String> by lazy {
        // Adds the comma-separated `megawatt.extraFiles` system property to the configured list,
        // dropping blanks: `"a.jar, ,b.jar"` adds `[a.jar, b.jar]`.
        extraFiles + System.getProperty("megawatt.extraFiles", "")
            .split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    /**
     * Returns the same deployment via `apply` so it can be passed straight to `create`; `check`
     * throws IllegalStateException naming every missing property at once.
     */
    private fun validateDeployment(deployment: Deployment) = deployment.apply {
        val missingProps = validateDeploymentProps(deployment)
        check(missingProps.isEmpty()) { "These properties must be set for ${deployment.name}: ${missingProps.joinToString(", ")}" }
    }

    private fun validateDeploymentProps(deployment: Deployment): Collection<String> {
        val missingProps = mutableListOf<String>()
        if (deployment.name == "") {
            missingProps.add("id")
        }
        if (deployment.product == "") {
            missingProps.add("product")
        }
        if (deployment.config == "") {
            missingProps.add("config")
        }
        return missingProps
    }

    /**
     * Waits on each handle in turn, so it returns only after all have finished.
     */
    private fun Collection<Await>.waitAll() {
        this.forEach { it.await() }
    }

    protected fun waitEachProduct(consumer: (Product) -> Unit) {
        // Runs before products are read, ahead of any creation or consumer call.
        prepareLibrary()
        // An empty list here usually means the filter matched nothing, so the filter text is put
        // in the message.
        if (configuredProducts.isEmpty()) {
            throw IllegalStateException("No products found to work with using the following filter: '$productsFilter'")
        }
        // Creation runs serially for each product before its consumer is launched; existing
        // folders under `deploymentsPath` named by `fullId` are reused untouched.
        configuredProducts.map { product ->
            File(deploymentsPath, product.fullId).let { deploymentFolder ->
                if (!deploymentFolder.exists()) {
                    // Product not created yet. Create it.
                    megawattExecutable.create(validateDeployment(product.toDeployment()))
                }
            }
            // Each product yields one handle, and the mapped list of handles is waited on below.
            runConcurrently { consumer(product) }
        }.waitAll()
    }

    protected fun extraPluginsToInstall(product: Product): List<File> {
        // Merges resolved plugin files with plugin file paths from both levels; `distinct` drops
        // duplicate `File`s with equal paths.
        return (downloadedExtraPlugins(product) + (extraPluginFiles + product.extraPluginFiles).map { File(it) }).distinct()
    }

    private fun downloadedExtraPlugins(product: Product): List<File> {
        // A plugin declared both globally and on the product is resolved only once, keyed by its
        // coordinates.
        return (extraPlugins + product.extraPlugins).distinctBy { it.coords() }
            .map {
                val artifactCoords = it.coords()
                // Takes the first entry of the resolved result list for these coordinates.
                val result = aether.resolve(artifactCoords, false).get().get(0)
                val file = result?.artifact?.file
                // An artifact that cannot be resolved is logged and skipped instead of failing the
                // build.
                if (file == null) {
                    LOGGER.error("Failed to resolve artifact: {}", artifactCoords)
                }
                file
            }
            .filterNotNull()
    }

    companion object {
        private val LOGGER: Logger = LoggerFactory.getLogger(AbstractMegawattDeploymentAwareMojo::class.java)
    }
}
