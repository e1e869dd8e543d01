# provengo project settings
version: 1
