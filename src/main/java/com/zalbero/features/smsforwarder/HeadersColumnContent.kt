/*
 * Renders an editable list of header name/value pairs kept in a single MutableState that the
 * caller owns and reads. Each add, edit or removal builds a new list and writes it back to
 * headers.value. That write is how the caller sees the change and how Compose redraws the rows.
 * Each row finds its list entry only by its position.
 */
package com.zalbero.features.smsforwarder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The caller must hold the state; this function keeps no copy of its own, so the caller decides
 * when the pairs are read or saved.
 */
@Composable
internal fun HeadersColumnContent(headers: MutableState<List<Pair<String, String>>>) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text("Custom Headers", fontWeight = FontWeight.SemiBold)
                            // Appends a pair with an empty name and value; no check stops blank or
                            // repeated names from piling up.
                            TextButton(onClick = { headers.value = headers.value + ("" to "") }) {
                                Text("+ Add")
                            }
                        }
                        // The hint shows only while the list is empty and sits above the (absent)
                        // rows.
                        if (headers.value.isEmpty()) {
                            Text(
                                "No custom headers. Tap Add to add one (e.g. Authorization: Bearer token).",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 12.sp
                            )
                        }
                        // Each row's callbacks capture that row's index, key and value, so edits
                        // write back to the same position.
                        headers.value.forEachIndexed { index, pair ->
                            val (key, value) = pair
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                // Copying to a mutable list is needed because the state holds a
                                // read-only List; for [("A","1")], typing "AB" stores [("AB","1")]
                                // and keeps the captured value.
                                OutlinedTextField(
                                    value = key,
                                    onValueChange = {
                                        val current = headers.value.toMutableList()
                                        current[index] = it to value
                                        headers.value = current
                                    },
                                    label = { Text("Header") },
                                    singleLine = true,
                                    modifier = Modifier.weight(1f)
                                )
                                // Mirrors the name field but keeps the captured key and replaces
                                // only the value at this index.
                                OutlinedTextField(
                                    value = value,
                                    onValueChange = {
                                        val current = headers.value.toMutableList()
                                        current[index] = key to it
                                        headers.value = current
                                    },
                                    label = { Text("Value") },
                                    singleLine = true,
                                    modifier = Modifier.weight(1f)
                                )
                                // Removes the entry at this index; later entries shift down one,
                                // so [a,b,c] minus index 0 becomes [b,c].
                                IconButton(onClick = {
                                    val current = headers.value.toMutableList()
                                    current.removeAt(index)
                                    headers.value = current
                                }) { Text("\u2715") }
                            }
                        }
                    }
                }
