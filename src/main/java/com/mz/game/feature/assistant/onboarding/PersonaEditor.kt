package com.mz.game.feature.assistant.onboarding

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 用户资料与期望的 AI 风格：五项可改，点「保存」交给 [onSave]。
 */
@Composable
fun PersonaEditor(persona: AiPersona, onSave: (AiPersona) -> Unit) {
    val gender = remember(persona) { mutableStateOf(persona.gender) }
    val occupation = remember(persona) { mutableStateOf(persona.occupation) }
    val birthDate = remember(persona) { mutableStateOf(persona.birthDate) }
    val identity = remember(persona) { mutableStateOf(persona.identity) }
    val aiStyle = remember(persona) { mutableStateOf(persona.aiStyle) }
    Column(Modifier.fillMaxWidth()) {
        listOf(
            "性别" to gender,
            "职业" to occupation,
            "出生日期" to birthDate,
            "身份认同" to identity,
            "期望的 AI 风格" to aiStyle,
        ).forEach { (label, state) ->
            OutlinedTextField(
                value = state.value,
                onValueChange = { state.value = it },
                modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
                label = { Text(label) },
                singleLine = true,
            )
        }
        Button(
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                onSave(
                    AiPersona(
                        gender = gender.value.trim(),
                        occupation = occupation.value.trim(),
                        birthDate = birthDate.value.trim(),
                        identity = identity.value.trim(),
                        aiStyle = aiStyle.value.trim(),
                    ),
                )
            },
        ) { Text("保存") }
    }
}
