package br.com.alletix.suporte

// One device of the account (GET /api/me/devices): auth_code, name, online, computer_name, has_password.
data class SavedDevice(
    val code: String,
    val name: String,
    val online: Boolean,
    val computer: String?,
    val hasPassword: Boolean,
)
