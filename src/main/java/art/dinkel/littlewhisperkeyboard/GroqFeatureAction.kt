package art.dinkel.littlewhisperkeyboard

enum class GroqFeatureAction { SUGGESTIONS, CONTINUE, TONE, SHORTEN, REPLY }
