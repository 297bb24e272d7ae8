package welmevia.shared.io.filestore
