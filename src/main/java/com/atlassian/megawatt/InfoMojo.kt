/*
 * Prints the Megawatt version, then each product folder name under the library with its library
 * details, then a usage hint for the run goal.
 */
package com.atlassian.megawatt

import java.io.File

import org.apache.maven.plugins.annotations.Mojo

@Mojo(name = "info", requiresProject = false)
class InfoMojo : AbstractMegawattMojo() {

    override fun execute() {
        prepareLibrary()

        // print Megawatt version
        println(megawattExecutable.versionOutput())

        // print available products
        val products = File(libraryPath, "products").list()

        for (product in products) {
            println("* $product:")
            val output = megawattExecutable.libraryOutput(product)
            // Each output line gets a tab prefix, so "a\nb" prints as "\ta\n\tb".
            println(output.split("\n").joinToString("\n") { "\t$it" })
        }

        // print usage hint
        println()
        // trimMargin strips everything up to each '|', and ${'$'} yields a literal dollar sign for
        // the shell prompt.
        println("""
            |To start up product instance run the following command:
            |${'$'} mvn megawatt:run -Dmegawatt.product=<productName> -Dmegawatt.config=<configName>
        """.trimMargin())
    }
}
