local re2 = require("re2")
local date = re2.compile("(\\d{4})-(\\d{2})-(\\d{2})")
print(date:matches("2026-12-17"))
print(date:replace("due 2026-12-17", "$3.$2.$1"))
print(re2.find("b", "abc"))
for _, m in ipairs(re2.findAll("\\d+", "a1 b22 c333")) do
  print(m.start, m["end"], m.match)
end
print(re2.replaceAll("(\\w+)@(\\w+)", "al@x bo@y", "$2:$1"))
print(table.concat(re2.split("\\s*,\\s*", "a, b ,c,,"), "|"))
print(re2.matches(re2.quote("1+1"), "1+1"), re2.valid("("))
