package com.renmevan.gate.bluetooth

data class GatePeripheralInformation(val version: Int, val uid: Int) {

    companion object {
        /**
         * Create an information object from the device name using regex.
         * Format: "CTF1-[UID]"
         */
        fun parse(name: String) : GatePeripheralInformation? {
            // Anchors force the whole name to match; only the CTF1 prefix is accepted, hence
            // version 1.
            val regex = """^CTF1-([0-9]+)$""".toRegex()

            // Digits that overflow Int, e.g. "CTF1-99999999999", give null instead of throwing.
            return regex.find(name)?.groups?.get(1)?.value?.toIntOrNull()?.let {
                GatePeripheralInformation(1, it)
            }
        }
    }
}
