package com.norralio.tools.clover.reporters.jfc;

/**
 * Column class of the percent column: CoverageTree's table model names it for that column, and
 * CoveragePanel registers its percent bar renderer for it. Both look it up by name.
 */
class PercentBar {
}
