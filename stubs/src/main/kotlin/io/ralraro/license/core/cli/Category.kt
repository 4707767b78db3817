// Stand-in for the maker's io.ralraro.license.core.cli library: groups a command under a category.
package io.ralraro.license.core.cli

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Category(val value: String)
