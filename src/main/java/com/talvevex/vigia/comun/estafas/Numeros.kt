package com.talvevex.vigia.comun.estafas

object Numeros {

    // Prefijos internacionales (sin el "+") muy usados en el timo de la
    // llamada perdida (wangiri).
    private val wangiri = listOf(
        "222", "223", "224", "225", "232", "235", "236", "237", "239",
        "243", "252", "269", "355", "373", "675", "678", "682", "683",
        "686", "688", "690", "870", "881", "882", "883",
    )

    // Prefijos de tarificación adicional en España.
    private val tarificacionAdicional = listOf("803", "806", "807", "905", "907")

    // Deja solo dígitos y, si empieza por +, lo conserva; convierte 00 a +.
    fun normalizar(n: String): String {
        val crudo = n.trim()
        // A '+' survives only as the first kept character; later ones are dropped. Example: " +34
        // 600-11-22" → "+346001122".
        val s = buildString {
            for ((i, c) in crudo.withIndex()) {
                if (c.isDigit()) append(c)
                else if (c == '+' && length == 0 && i == crudo.indexOf('+')) append(c)
            }
        }
        // This runs after filtering, so "00 44 20" becomes "+4420".
        return if (s.startsWith("00")) "+" + s.substring(2) else s
    }

    // Clave para comparar números entre sí: el número normalizado y sin el
    // prefijo +34.
    fun clave(n: String): String {
        var s = normalizar(n)
        // Only +34 is stripped, so "0034 806 12" and "806 12" share the key "80612". Foreign keys
        // keep their +.
        if (s.startsWith("+34")) s = s.substring(3)
        return s
    }

    // true si el número es nacional (sin prefijo internacional o con +34).
    fun esNacional(n: String): Boolean {
        val s = normalizar(n)
        // 00 has already become +, so any number without + counts as national.
        return !s.startsWith("+") || s.startsWith("+34")
    }

    // Evalúa el riesgo del número de quien llama o de quien remite un SMS:
    //   1. En la lista de números bloqueados por el usuario → PELIGROSO.
    //   2. Número oculto o vacío → BAJO.
    //   3. Número de contacto guardado (agenda) → NINGUNO.
    //   4. Número nacional de tarificación adicional → SOSPECHOSO; otro
    //      número nacional → NINGUNO.
    //   5. Prefijo internacional del timo de la llamada perdida → SOSPECHOSO.
    //   6. Cualquier otro número extranjero → BAJO.
    fun evaluar(raw: String?, esContacto: Boolean, bloqueado: Boolean): VeredictoNumero {
        // Checked first: a blocked number is PELIGROSO even when hidden or saved as a contact.
        if (bloqueado) {
            return VeredictoNumero(
                Riesgo.PELIGROSO,
                "Está en tu lista de números bloqueados."
            )
        }
        // This comes before the contact check, so a hidden number never gets NINGUNO. Text with no
        // digits and no '+' counts as hidden.
        if (raw.isNullOrBlank() || normalizar(raw).isEmpty()) {
            // Número oculto o sin identificar.
            return VeredictoNumero(
                Riesgo.BAJO,
                "Número oculto.",
                "Si dice ser de tu banco o de una empresa, cuelga y llama tú al número oficial."
            )
        }
        if (esContacto) return VeredictoNumero(Riesgo.NINGUNO, "")

        val n = normalizar(raw)

        // Tarificación adicional: solo tiene sentido para números nacionales.
        if (esNacional(n)) {
            val local = clave(n)
            // Matching on the key catches both "806…" and "+34806…". Every prefix has 3 digits, so
            // take(3) repeats the match.
            tarificacionAdicional.firstOrNull { local.startsWith(it) }?.let {
                return VeredictoNumero(
                    Riesgo.SOSPECHOSO,
                    "Es un número de tarificación adicional (${local.take(3)}): llamar o devolver la llamada cuesta mucho dinero.",
                    "No devuelvas la llamada ni llames a este número."
                )
            }
            return VeredictoNumero(Riesgo.NINGUNO, "")
        }

        // Wangiri (llamada perdida internacional).
        val solo = n.removePrefix("+")
        // This is reached only with a leading + and a prefix other than 34. The first match in
        // list order wins.
        wangiri.firstOrNull { solo.startsWith(it) }?.let { pref ->
            return VeredictoNumero(
                Riesgo.SOSPECHOSO,
                "Llama desde un prefijo internacional (+$pref) muy usado en el timo de la llamada perdida.",
                "No devuelvas la llamada: te cobrarían como una llamada internacional cara."
            )
        }

        return VeredictoNumero(
            Riesgo.BAJO,
            "Es un número extranjero que no está en tu agenda.",
            "Si dice ser de tu banco, de Hacienda o de la Policía, cuelga: esas llamadas no se hacen desde el extranjero."
        )
    }
}
