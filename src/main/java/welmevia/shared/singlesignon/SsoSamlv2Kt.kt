package welmevia.shared.singlesignon
