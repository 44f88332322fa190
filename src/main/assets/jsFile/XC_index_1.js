// { "framework": "Vue" }
// The first page: a plain bundle with one text line.
module.exports = { template: '<div><text>Inspections</text></div>' };
