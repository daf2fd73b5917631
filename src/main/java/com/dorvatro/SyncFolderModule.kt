package com.dorvatro

import kotlin.text.Regex

// Whether a child's name is the exact name or a copy of it: with any " (n)" counters removed,
// it equals the exact name or starts with the exact name followed by a dot.
internal fun isCopyOf(childName: String, exact: String): Boolean {
  if (childName == exact) return true
  // For example, "report (2).pdf" with exact "report" becomes "report.pdf", which is a copy;
  // "reports.pdf" is not.
  val stripped = childName.replace(Regex(" \\(\\d+\\)"), "")
  return stripped == exact || stripped.startsWith("$exact.")
}
