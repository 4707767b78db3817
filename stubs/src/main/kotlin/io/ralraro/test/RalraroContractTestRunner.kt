// Stand-in for the maker's io.ralraro.test library: the contract test runner type a command provider hands out.
package io.ralraro.test

interface RalraroContractTestRunner
