package tech.belrelix.ladybird

// Коды сообщений для сервисов
const val MSG_SET_RESOURCE_ROOT = 1
/**
 * Codes are matched by value, so each must stay distinct.
 */
const val MSG_TRANSFER_SOCKET = 2
