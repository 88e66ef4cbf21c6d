/*
 * Single activity whose only work on creation is hosting the JobPilotScreen composable as its
 * content.
 */
package com.jalbebex.jobpilot

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() { override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); setContent { JobPilotScreen() } } }
