// PLACEHOLDER (being replaced)
